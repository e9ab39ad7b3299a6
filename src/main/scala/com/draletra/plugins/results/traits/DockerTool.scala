package com.draletra.plugins.results.traits

import com.draletra.plugins.api.languages.Language
import com.draletra.plugins.runners.IDocker

/**
 * The description of one analysis tool that runs as a Docker image; the image is dockerName.
 */
abstract class DockerTool(
    val dockerName: String,
    val isDefault: Boolean,
    val languages: Set[Language],
    val name: String,
    val shortName: String,
    val uuid: String,
    val documentationUrl: String,
    val sourceCodeUrl: String,
    val needsCompilation: Boolean = false,
    val configFilename: Seq[String] = Seq.empty
) extends IDocker {
  val dockerImageName: String = dockerName
}
