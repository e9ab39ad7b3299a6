package com.draletra.plugins.runners

import java.nio.file.Path

import scala.concurrent.duration.Duration

/**
 * A host path mounted read-only into the container at dockerPath.
 */
case class DockerVolume(hostPath: Path, dockerPath: String)

case class DockerEnvVar(name: String, value: String)

/**
 * What one run of a tool gets: its mounts, its environment, whether it may reach the internet and
 * how long it may run once started.
 */
case class DockerConfig(
    volumes: List[DockerVolume],
    envVars: List[DockerEnvVar],
    canUseInternet: Boolean,
    awaitResponseTimeout: Duration
)
