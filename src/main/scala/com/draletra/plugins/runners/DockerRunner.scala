package com.draletra.plugins.runners

import play.api.libs.json.Reads

import scala.util.Try

object DockerRunner {
  // The user id the tool's container runs as, never root.
  val DockerUserId: Long = 1000L
}

/**
 * Runs a tool's image with the given config and parses its output into results.
 */
trait DockerRunner[T] {
  def run(dockerConfig: DockerConfig, resultSeparator: Option[String], dockerChannel: Option[String])(
      implicit resultRds: Reads[T]
  ): Try[List[T]]
}
