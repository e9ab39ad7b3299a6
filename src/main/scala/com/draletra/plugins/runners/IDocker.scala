package com.draletra.plugins.runners

/**
 * A tool that runs as a Docker image.
 */
trait IDocker {
  def dockerName: String
  def dockerImageName: String
  def needsCompilation: Boolean
}
