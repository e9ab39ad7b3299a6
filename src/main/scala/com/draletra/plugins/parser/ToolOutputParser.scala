package com.draletra.plugins.parser

import java.util.regex.Pattern

import play.api.libs.json.{Json, Reads}

import scala.util.{Failure, Success, Try}

/**
 * Parses a tool's output into results, one JSON value a piece.
 */
class ToolOutputParser[T]()() {

  /**
   * The output is split by resultSeparator when one is given, else by lines; blank pieces are
   * skipped. A piece that does not parse throws when isErrorFatal, else it is skipped.
   */
  def parseDockerOutput(output: String, resultSeparator: Option[String], isErrorFatal: Boolean)(
      implicit resultRds: Reads[T]
  ): List[T] = {
    val pieces = resultSeparator.fold(output.linesIterator.toList)(sep => output.split(Pattern.quote(sep)).toList)
    pieces.map(_.trim).filter(_.nonEmpty).flatMap { piece =>
      Try(Json.parse(piece).as[T]) match {
        case Success(result) => Some(result)
        case Failure(e) if isErrorFatal =>
          throw new IllegalArgumentException(s"Could not parse tool output: $piece", e)
        case Failure(_) => None
      }
    }
  }
}
