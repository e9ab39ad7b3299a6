// The library's example: runs Findbugs through KubernetesDockerRunner on the folder given as
// argument, against the Kubernetes stand-in in stubs/, and prints each result or the failure.
package com.draletra.plugins.example

import java.nio.file.Paths

import com.draletra.plugins.results.docker.java.findbugs.Findbugs
import com.draletra.plugins.runners.KubernetesDockerRunner.ContainerResourcesRequirements
import com.draletra.plugins.runners.{DockerConfig, DockerVolume, KubernetesDockerRunner}
import com.draletra.plugins.stubs.{FindbugsImage, KubernetesStandIn}
import io.fabric8.kubernetes.api.model.VolumeBuilder
import play.api.libs.json.JsValue

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

object FindbugsExample {

  def main(args: Array[String]): Unit = {
    val standIn = new KubernetesStandIn(Map(Findbugs.dockerImageName -> FindbugsImage))
    standIn.start()
    val folder = Paths.get(args(0)).toAbsolutePath.normalize
    // The shared dir is the folder's parent; the folder is mounted at /src.
    val result = Try(folder.getParent.toRealPath()).flatMap { sharedDir =>
      val podVolume = new VolumeBuilder().withName("shared").withNewHostPath().withPath(sharedDir.toString).endHostPath().build()
      val config = KubernetesDockerRunner.Config("default", podVolume, sharedDir, ContainerResourcesRequirements.noLimits, 10.seconds, None)
      val dockerConfig = DockerConfig(List(DockerVolume(sharedDir.resolve(folder.getFileName), "/src")), Nil, canUseInternet = false, 30.seconds)
      new KubernetesDockerRunner[JsValue](Findbugs, config)(() => standIn.client()).run(dockerConfig, None, None)
    }
    result match {
      case Success(results) => results.foreach(println)
      case Failure(e) => println(s"Failure: $e")
    }
    standIn.stop()
    // The runner's actor system does not stop by itself.
    sys.exit(if (result.isSuccess) 0 else 1)
  }
}
