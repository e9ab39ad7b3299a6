package com.draletra.plugins.results.docker.java.findbugs

import com.draletra.plugins.runners.{DockerConfig, DockerEnvVar, DockerVolume, StandInClusterTest}
import com.draletra.plugins.stubs.FindbugsImage
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Success

class FindbugsTest extends StandInClusterTest(Map(Findbugs.dockerImageName -> FindbugsImage)) {

  @Test
  def runsInAPodOnTheSharedFilesAndReturnsTheirResults(): Unit = {
    (sharedDir / "src" / "sub").createDirectories()
    (sharedDir / "src" / "A.java").write("a\nb\nc\n")
    (sharedDir / "src" / "sub" / "B.java").write("x\ny\n")
    (sharedDir / "conf").createDirectories()
    val dockerConfig = DockerConfig(
      List(DockerVolume((sharedDir / "src").path, "/src"), DockerVolume((sharedDir / "conf").path, "/conf")),
      List(DockerEnvVar("LEVEL", "high")),
      canUseInternet = false,
      10.seconds
    )
    // Asks for no-network labels, so that the final check shows they are left off a pod for a tool
    // that needs compilation.
    val settings = config.copy(noNetworkPodsLabels = Some(Map("network" -> "none")))
    val expected = List(Json.obj("file" -> "A.java", "lines" -> 3), Json.obj("file" -> "sub/B.java", "lines" -> 2))
    // Both splittings give the same two results here, since the image prints one JSON object per
    // line: A.java has 3 lines and sub/B.java has 2.
    for (separator <- List(None, Some("\n"))) {
      assertEquals(Success(expected), runner[JsValue](Findbugs, settings).run(dockerConfig, separator, None))
    }

    // Two runs happened, so this is the second run's pod, the one with the newline separator.
    val pod = lastPod
    val container = pod.getSpec.getContainers.get(0)
    assertEquals(Findbugs.dockerImageName, container.getImage)
    assertTrue(pod.getMetadata.getName.endsWith("-draletra-draletra-findbugs"))
    assertEquals("draletra-draletra-findbugs", pod.getMetadata.getLabels.get("tool"))
    // Each host folder appears as a read-only sub-path relative to the shared dir, in the order
    // the volumes were listed.
    assertEquals(
      List(("/src", "src", true), ("/conf", "conf", true)),
      container.getVolumeMounts.asScala.map(m => (m.getMountPath, m.getSubPath, m.getReadOnly.booleanValue)).toList
    )
    assertEquals(List("LEVEL" -> "high"), container.getEnv.asScala.map(e => e.getName -> e.getValue).toList)
    // Findbugs needs compilation, so its pod keeps network though the run may not use internet.
    assertNull(container.getSecurityContext.getCapabilities)
    assertFalse(pod.getMetadata.getLabels.containsKey("network"))
    // Both runs' pods were deleted once their results were read.
    assertEquals(0, podsLeft)
  }
}
