/*
 * Runs a tool's Docker image as one Kubernetes pod and parses the pod's logs into results. run
 * builds volume mounts from the shared host directory, builds the pod spec, hands it to PodRunner
 * and waits for it, then turns the exit code and sanitized logs into a Try before parsing. Each
 * step returns a Try chained with flatMap, so the first failure skips the later steps. The client
 * from the factory is closed once that chain returns. Config carries the cluster settings, and its
 * node selector, tolerations and affinity are parsed from raw YAML when those case classes are
 * constructed.
 */
package com.draletra.plugins.runners

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeoutException

import better.files.File
import com.draletra.plugins.parser.ToolOutputParser
import com.draletra.plugins.runners.fsm.PodRunner
import com.draletra.plugins.runners.fsm.PodRunner.PodOutput
import com.draletra.plugins.utils.Sanitize
import com.fasterxml.jackson.core.`type`.TypeReference
import io.fabric8.kubernetes.api.model._
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.utils.Serialization
import org.slf4j.LoggerFactory
import play.api.libs.json.Reads

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

object KubernetesDockerRunner {

  /**
   * Label key whose value is the dash-free UUID generated for each pod in generatePod.
   */
  private val POD_UUID_LABEL = "pod-uuid"

  case class Config(
      namespace: String,
      podVolume: Volume,
      private val _sharedHostDir: Path,
      containerResourcesRequirements: ContainerResourcesRequirements,
      podStartTimeout: FiniteDuration,
      noNetworkPodsLabels: Option[Map[String, String]],
      podExtraLabels: Option[Map[String, String]] = None,
      podSchedulerName: Option[String] = None,
      podDebugInfo: Boolean = false,
      nodeSelector: Option[PodNodeSelector] = None,
      tolerations: Option[PodTolerations] = None,
      affinity: Option[PodAffinity] = None
  ) {
    /**
     * toRealPath resolves symlinks and relative segments and throws if the directory does not
     * exist, so a bad path fails when Config is built; generateVolumeMounts relativizes host paths
     * against this resolved form.
     */
    val sharedHostDir: Path = _sharedHostDir.toRealPath()
  }

  case class ContainerResourcesRequirements(
      limit: ContainerResourcesRequirement,
      requested: ContainerResourcesRequirement
  ) {
    private[KubernetesDockerRunner] def toApi: ResourceRequirements = {
      new ResourceRequirements(
        limit.toApi,
        requested.toApi
      )
    }
  }

  object ContainerResourcesRequirements {
    val noLimits: ContainerResourcesRequirements =
      ContainerResourcesRequirements(
        ContainerResourcesRequirement.noLimits,
        ContainerResourcesRequirement.noLimits
      )
  }

  case class ContainerResourcesRequirement(cpu: Option[Double], memoryBytes: Option[Long]) {
    /**
     * Only the fields that are set become entries. For example, cpu=Some(0.5) and memoryBytes=None
     * give a map with just "cpu" -> "0.5", and noLimits gives an empty map. Memory is passed as a
     * plain byte count with no unit suffix.
     */
    private[KubernetesDockerRunner] def toApi: java.util.Map[String, Quantity] = {
      List(
        cpu.map(c => "cpu" -> new Quantity(c.toString)).toList,
        memoryBytes.map(m => "memory" -> new Quantity(m.toString)).toList
      ).flatten
        .toMap[String, Quantity]
        .asJava
    }
  }

  object ContainerResourcesRequirement {
    val noLimits: ContainerResourcesRequirement = ContainerResourcesRequirement(None, None)
  }

  case class PodNodeSelector(private val rawYaml: String) {
    /**
     * Parsed eagerly in the constructor, so malformed YAML throws when the Config is assembled,
     * not when a pod is generated.
     */
    private[KubernetesDockerRunner] val nodeSelector: java.util.Map[String, String] = {
      Serialization
        .yamlMapper()
        .readValue(rawYaml, new TypeReference[java.util.Map[String, String]]() {})
    }
  }

  case class PodTolerations(private val rawYaml: String) {
    /**
     * Also parsed eagerly, like the node selector.
     */
    private[KubernetesDockerRunner] val tolerations: java.util.List[Toleration] = {
      Serialization
        .yamlMapper()
        .readValue(rawYaml, new TypeReference[java.util.List[Toleration]]() {})
    }
  }

  case class PodAffinity(private val rawYaml: String) {
    /**
     * Also parsed eagerly, like the node selector.
     */
    private[KubernetesDockerRunner] val affinity: Affinity = {
      Serialization
        .yamlMapper()
        .readValue(rawYaml, new TypeReference[Affinity]() {})
    }
  }
}

/**
 * Each call to run invokes kubernetesClientFactory, so every run works with its own client and
 * closes it afterwards.
 */
class KubernetesDockerRunner[T](
    docker: IDocker,
    config: KubernetesDockerRunner.Config
)(
    kubernetesClientFactory: () => KubernetesClient,
    parser: ToolOutputParser[T] = new ToolOutputParser[T]()()
) extends DockerRunner[T] {

  val logger = LoggerFactory.getLogger(this.getClass.getName)

  override def run(dockerConfig: DockerConfig, resultSeparator: Option[String], dockerChannel: Option[String])(
      implicit resultRds: Reads[T]
  ): Try[List[T]] = {
    val kubernetesClient = kubernetesClientFactory()
    // we're assuming that there's going to be a shared volume between the outside world and the minions
    val result = generateVolumeMounts(dockerConfig, config).flatMap { mappedVolumeMounts =>
      generatePod(config, dockerConfig, docker, mappedVolumeMounts).flatMap { pod =>
        runPod(kubernetesClient, pod, config, dockerConfig).flatMap { podOutput =>
          handlePodOutput(podOutput).map { sanitizedLogs =>
            parser.parseDockerOutput(sanitizedLogs, resultSeparator, isErrorFatal = true)
          }
        }
      }
    }

    kubernetesClient.close()

    result
  }

  private def generateVolumeMounts(
      dockerConfig: DockerConfig,
      config: KubernetesDockerRunner.Config
  ): Try[List[VolumeMount]] = {
    Try {
      // Each host path becomes a subPath of the shared pod volume, mounted read-only at the
      // container path. For example, a sharedHostDir of /shared and a hostPath of /shared/job1/src
      // give the subPath job1/src.
      dockerConfig.volumes.map { mapping =>
        val hostPath = mapping.hostPath
        val mountPath = mapping.dockerPath
        val filePath = File(config.sharedHostDir).relativize(File(hostPath)).toString
        new VolumeMount(mountPath, null, config.podVolume.getName, true, filePath, null)
      }
    }
  }

  private def allowNetworkForPod(docker: IDocker, dockerConfig: DockerConfig) = {
    // Network is allowed when the image needs compilation or the run permits internet; both the
    // security context and the labels branch on this.
    docker.needsCompilation || dockerConfig.canUseInternet
  }

  private def generatePod(
      config: KubernetesDockerRunner.Config,
      dockerConfig: DockerConfig,
      docker: IDocker,
      volumeMounts: List[VolumeMount]
  ): Try[Pod] = {
    Try {
      // With dashes stripped, the UUID is 32 hex characters. After the joining dash, take(63) can
      // only cut into the tool name: "org/tool" gives 32 characters followed by "-org-tool".
      val podUUID = UUID.randomUUID.toString.replace("-", "")
      val toolName = docker.dockerName.replace("/", "-")
      val podName = s"$podUUID-$toolName"
        .take(63) // Pod name length must be less or equal to 63

      val securityContext = {
        val builder =
          new SecurityContextBuilder().withRunAsUser(DockerRunner.DockerUserId)
        // The fabric8 fluent methods return the same builder, so the discarded results still
        // apply. Pods without network get no added capabilities, drop "all", and are not
        // privileged.
        if (!allowNetworkForPod(docker, dockerConfig)) {
          builder
            .withCapabilities(new Capabilities(List.empty[String].asJava, List("all").asJava))
            .withPrivileged(false)
        }
        builder.build()
      }

      val podNetworkLabels: Map[String, String] = {
        // Configured labels are attached only to pods denied network; other pods get none.
        if (!allowNetworkForPod(docker, dockerConfig)) {
          config.noNetworkPodsLabels.getOrElse(Map.empty)
        } else {
          Map.empty
        }
      }

      val podLabels = {
        // ++ lets later maps win on key clashes, so podExtraLabels override the network labels,
        // which override the base app/tool/uuid labels.
        Map("app" -> "draletra-plugin", "tool" -> toolName, KubernetesDockerRunner.POD_UUID_LABEL -> podUUID) ++
          podNetworkLabels ++
          config.podExtraLabels.getOrElse(Map.empty)
      }

      val envVars = dockerConfig.envVars.map { env =>
        // Only literal values are set; valueFrom stays null.
        new EnvVar(env.name, env.value, /*valueFrom=*/ null)
      }

      // Restart policy Never keeps a finished container from being rerun. When no node selector or
      // tolerations are configured, empty collections are used, and a missing affinity becomes
      // null. The mounts refer to the copied podVolume by its name.
      val podBuilder = new PodBuilder()
        .editOrNewMetadata()
        .withNamespace(config.namespace)
        .withName(podName)
        .withLabels(podLabels.asJava)
        .withAnnotations(Map("cluster-autoscaler.kubernetes.io/safe-to-evict" -> "false").asJava)
        .endMetadata()
        .editOrNewSpec()
        .withRestartPolicy("Never")
        .withAffinity(config.affinity.map(_.affinity).orNull)
        .withNodeSelector(config.nodeSelector.map(_.nodeSelector).getOrElse(new java.util.HashMap[String, String]()))
        .withTolerations(config.tolerations.map(_.tolerations).getOrElse(new java.util.LinkedList[Toleration]()))
        .addNewVolumeLike(config.podVolume)
        .endVolume
        .addNewContainer()
        .withName("plugin")
        .withEnv(envVars.asJava)
        .withImage(docker.dockerImageName)
        .withVolumeMounts(volumeMounts: _*)
        .withResources(config.containerResourcesRequirements.toApi)
        .withLifecycle(new Lifecycle())
        .withSecurityContext(securityContext)
        .endContainer()
        .endSpec()

      // A scheduler name is set only when configured; otherwise the spec has none.
      config.podSchedulerName
        .fold(podBuilder)(
          schedulerName =>
            podBuilder
              .editSpec()
              .withSchedulerName(schedulerName)
              .endSpec()
        )
        .build()
    }
  }

  private def runPod(
      kubernetesClient: KubernetesClient,
      pod: Pod,
      config: KubernetesDockerRunner.Config,
      dockerConfig: DockerConfig
  ) = {
    val runningTimeout = FiniteDuration(dockerConfig.awaitResponseTimeout.length, dockerConfig.awaitResponseTimeout.unit)
    val resultFut = PodRunner.run(kubernetesClient, pod, config.podStartTimeout, runningTimeout)
    // The wait is twice the start and run budgets combined, so PodRunner's own timeouts normally
    // fire first. For example, 60s start plus 300s run gives 720s. If Await still expires, the Try
    // turns its TimeoutException into a Failure.
    val awaitTimeout = (config.podStartTimeout + runningTimeout) * 2
    val resultSync = Try(Await.result(resultFut, awaitTimeout))

    // Maps PodRunner's Either into a Try. Both timeout kinds become TimeoutException through
    // podTimeoutHandle, and the failure kinds become plain Throwables carrying the error text.
    resultSync.flatMap {
      case Left(PodRunner.PodError.StartFailure(errorMessage)) =>
        Failure(new Throwable(s"Failure starting pod: $errorMessage"))
      case Left(PodRunner.PodError.StartTimeout(podDebugInfo)) =>
        podTimeoutHandle("Timeout waiting for pod to start.", podDebugInfo)
      case Left(PodRunner.PodError.ExecutionFailure(errorMessage)) =>
        Failure(new Throwable(s"Failure running pod: $errorMessage"))
      case Left(PodRunner.PodError.ExecutionTimeout(podDebugInfo)) =>
        podTimeoutHandle("Timeout running docker.", podDebugInfo)
      case Right(value: PodRunner.PodOutput) => Success(value)
    }
  }

  /**
   * The full debug text is always logged, but it goes into the exception message only when
   * config.podDebugInfo is set.
   */
  private def podTimeoutHandle(baseMessage: String, podDebugInfo: String): Failure[PodOutput] = {
    val debugMessage = s"$baseMessage $podDebugInfo"
    val exceptionMessage = if (config.podDebugInfo) debugMessage else baseMessage
    logger.error(debugMessage)
    Failure(new TimeoutException(exceptionMessage))
  }

  private def handlePodOutput(podOutput: PodRunner.PodOutput): Try[String] = {
    // Logs are sanitized once and reused for both the parser and the error messages.
    val sanitizedLogs = Sanitize(podOutput.logs)
    // A def, so the message is built only on the failure paths.
    def errorMessage() =
      s"""
         |KubernetesDockerRunner: Container for ${this.docker.dockerImageName} exited with non-zero code ${podOutput.exitCode}
         |$sanitizedLogs""".stripMargin
    // Exit code 0 yields the logs. Code 2 is reported as a TimeoutException, and any other code as
    // a generic Throwable, both with the logs appended.
    podOutput.exitCode match {
      case 0 =>
        Success(sanitizedLogs)
      case 2 =>
        Failure(new TimeoutException(errorMessage()))
      case _ =>
        Failure(new Throwable(errorMessage()))
    }
  }

}
