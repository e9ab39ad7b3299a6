package com.draletra.plugins.runners

import java.util.concurrent.TimeoutException

import com.draletra.plugins.runners.KubernetesDockerRunner._
import com.draletra.plugins.stubs.KubernetesStandIn
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

object KubernetesDockerRunnerTest {

  case class Tool(dockerImageName: String) extends IDocker {
    val dockerName: String = dockerImageName
    val needsCompilation = false
  }

  val Script = Tool("test/script")

  // An image that sleeps SLEEP_MS, prints OUTPUT and exits with EXIT, all from its env vars.
  val ScriptImage: KubernetesStandIn.Image = { (_, env) =>
    Thread.sleep(env.getOrElse("SLEEP_MS", "0").toLong)
    (env("EXIT").toInt, env("OUTPUT"))
  }

  def script(exit: Int, output: String, sleepMs: Long = 0): DockerConfig = DockerConfig(
    Nil,
    List(DockerEnvVar("EXIT", exit.toString), DockerEnvVar("OUTPUT", output), DockerEnvVar("SLEEP_MS", sleepMs.toString)),
    canUseInternet = false,
    1.second
  )
}

class KubernetesDockerRunnerTest extends StandInClusterTest(Map(KubernetesDockerRunnerTest.Script.dockerImageName -> KubernetesDockerRunnerTest.ScriptImage)) {

  import KubernetesDockerRunnerTest._

  private def run(dockerConfig: DockerConfig, separator: Option[String] = None, settings: Config = config): Try[List[JsValue]] =
    runner[JsValue](Script, settings).run(dockerConfig, separator, None)

  private def failure(result: Try[_]): Throwable = result.failed.get

  @Test
  def podSettingsShapeThePod(): Unit = {
    val settings = config.copy(
      containerResourcesRequirements =
        ContainerResourcesRequirements(ContainerResourcesRequirement(Some(0.5), Some(536870912L)), ContainerResourcesRequirement(Some(0.25), None)),
      noNetworkPodsLabels = Some(Map("network" -> "none", "egress" -> "blocked")),
      podExtraLabels = Some(Map("team" -> "qa", "egress" -> "allowed")),
      podSchedulerName = Some("batch"),
      nodeSelector = Some(PodNodeSelector("disk: ssd")),
      tolerations = Some(PodTolerations("- key: dedicated\n  operator: Exists\n  effect: NoSchedule")),
      affinity = Some(PodAffinity("nodeAffinity:\n  requiredDuringSchedulingIgnoredDuringExecution:\n    nodeSelectorTerms:\n    - matchExpressions:\n      - {key: zone, operator: In, values: [a]}"))
    )
    assertEquals(Success(List(Json.obj("ok" -> true))), run(script(0, """{"ok":true}"""), settings = settings))

    val spec = lastPod.getSpec
    val container = spec.getContainers.get(0)
    assertEquals(List("all"), container.getSecurityContext.getCapabilities.getDrop.asScala.toList)
    assertEquals(false, container.getSecurityContext.getPrivileged)
    // The extra labels win over the no-network labels.
    assertEquals(
      Map("app" -> "draletra-plugin", "tool" -> "test-script", "network" -> "none", "team" -> "qa", "egress" -> "allowed"),
      lastPod.getMetadata.getLabels.asScala.toMap - "pod-uuid"
    )
    assertEquals("batch", spec.getSchedulerName)
    assertEquals(Map("cpu" -> "0.5", "memory" -> "536870912"), container.getResources.getLimits.asScala.mapValues(_.getAmount).toMap)
    assertEquals(Map("cpu" -> "0.25"), container.getResources.getRequests.asScala.mapValues(_.getAmount).toMap)
    assertEquals(Map("disk" -> "ssd"), spec.getNodeSelector.asScala.toMap)
    assertEquals("dedicated", spec.getTolerations.get(0).getKey)
    val term = spec.getAffinity.getNodeAffinity.getRequiredDuringSchedulingIgnoredDuringExecution.getNodeSelectorTerms.get(0)
    assertEquals("zone", term.getMatchExpressions.get(0).getKey)
  }

  @Test
  def malformedYamlThrowsWhenTheSettingIsBuilt(): Unit = {
    val malformed = "disk: [ssd"
    assertThrows(classOf[Exception], () => PodNodeSelector(malformed))
    assertThrows(classOf[Exception], () => PodTolerations(malformed))
    assertThrows(classOf[Exception], () => PodAffinity(malformed))
  }

  @Test
  def podsThatDoNotStartAreReported(): Unit = {
    val stopped = new KubernetesStandIn(Map.empty)
    stopped.start()
    stopped.stop()
    val unreachable = new KubernetesDockerRunner[JsValue](Script, config)(() => stopped.client())
    assertTrue(failure(unreachable.run(script(0, ""), None, None)).getMessage.startsWith("Failure starting pod:"))

    val unknownImage = Tool("test/unknown")
    val settings = config.copy(podStartTimeout = 1.second)
    val quiet = failure(runner[JsValue](unknownImage, settings).run(script(0, ""), None, None))
    assertTrue(quiet.isInstanceOf[TimeoutException])
    assertEquals("Timeout waiting for pod to start.", quiet.getMessage)
    val debug = failure(runner[JsValue](unknownImage, settings.copy(podDebugInfo = true)).run(script(0, ""), None, None))
    assertTrue(debug.isInstanceOf[TimeoutException])
    assertTrue(debug.getMessage, debug.getMessage.contains("phase=Pending") && debug.getMessage.contains("ErrImagePull"))
    assertEquals(0, podsLeft)
  }

  @Test
  def timeoutsAndNonZeroExitCodesAreReported(): Unit = {
    val slow = failure(run(script(0, "", sleepMs = 3000)))
    assertTrue(slow.isInstanceOf[TimeoutException])
    assertEquals("Timeout running docker.", slow.getMessage)

    val exit2 = failure(run(script(2, "killed")))
    assertTrue(exit2.isInstanceOf[TimeoutException])
    assertTrue(exit2.getMessage.contains("non-zero code 2"))

    val exit1 = failure(run(script(1, "bad\u0007 news")))
    assertFalse(exit1.isInstanceOf[TimeoutException])
    assertTrue(exit1.getMessage, exit1.getMessage.contains("test/script exited with non-zero code 1\nbad news"))
    assertEquals(0, podsLeft)
  }

  @Test
  def logsAreSanitizedAndParsed(): Unit = {
    assertEquals(Success(List(Json.obj("a" -> 1), Json.obj("a" -> 2))), run(script(0, """{"a":1}|{"a":2}"""), Some("|")))
    // Control characters are stripped, newlines kept, and blank lines skipped.
    assertEquals(Success(List(Json.obj("a" -> 1), Json.obj("a" -> 2))), run(script(0, "{\"a\":\u0001 1}\n\n\u001b{\"a\":2}\t\r\n")))

    val unparsable = run(script(0, "{\"a\":1}\nnot json"))
    assertTrue(unparsable.isFailure)
    assertTrue(failure(unparsable).getMessage.contains("not json"))
  }
}
