// Stand-in, for the tests and the example only, for the Findbugs Docker image: it analyses
// nothing, but computes its output from the files mounted at /src, one JSON line a file with the
// file's path under /src and its line count.
package com.draletra.plugins.stubs

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import play.api.libs.json.Json

import scala.collection.JavaConverters._

object FindbugsImage extends KubernetesStandIn.Image {

  def apply(mounts: Map[String, Path], env: Map[String, String]): (Int, String) = {
    mounts.get("/src").filter(Files.isDirectory(_)) match {
      case None => (1, "No source folder mounted at /src")
      case Some(src) =>
        val files = Files.walk(src).iterator.asScala.filter(Files.isRegularFile(_)).toList.sortBy(_.toString)
        val lines = files.map { file =>
          val lineCount = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).linesIterator.size
          Json.obj("file" -> src.relativize(file).toString, "lines" -> lineCount).toString
        }
        (0, lines.mkString("\n"))
    }
  }
}
