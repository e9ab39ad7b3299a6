package com.draletra.plugins.runners

import better.files.File
import com.draletra.plugins.runners.KubernetesDockerRunner.ContainerResourcesRequirements
import com.draletra.plugins.stubs.KubernetesStandIn
import io.fabric8.kubernetes.api.model.{Pod, VolumeBuilder}
import org.junit.{After, Before}

import scala.concurrent.duration._

/**
 * Runs each test against a new stand-in cluster that knows the given images, with a shared dir in
 * a temporary folder.
 */
abstract class StandInClusterTest(images: Map[String, KubernetesStandIn.Image]) {

  val standIn = new KubernetesStandIn(images)
  /**
   * The real path, so the volume's host path, the config's shared dir and the files later created
   * under it all use the same form.
   */
  val sharedDir: File = File(File.newTemporaryDirectory("shared").path.toRealPath())
  val config = KubernetesDockerRunner.Config(
    "test",
    new VolumeBuilder().withName("shared").withNewHostPath().withPath(sharedDir.pathAsString).endHostPath().build(),
    sharedDir.path,
    ContainerResourcesRequirements.noLimits,
    5.seconds,
    None
  )

  @Before def startCluster(): Unit = standIn.start()

  @After def stopCluster(): Unit = {
    standIn.stop()
    sharedDir.delete()
  }

  def runner[T](docker: IDocker, config: KubernetesDockerRunner.Config = config): KubernetesDockerRunner[T] =
    new KubernetesDockerRunner[T](docker, config)(() => standIn.client())

  /**
   * Creation order, so this is the most recent pod; it throws when no pod was created.
   */
  def lastPod: Pod = standIn.createdPods.toArray(Array.empty[Pod]).last

  /**
   * Counts the pods still listed in the config's namespace.
   */
  def podsLeft: Int = standIn.client().pods().inNamespace(config.namespace).list().getItems.size
}
