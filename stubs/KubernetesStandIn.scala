// Stand-in, for the tests and the example only: a Kubernetes API server and kubelet on this
// machine. fabric8's kubernetes-server-mock, in CRUD mode, is the API server; this adds what it
// lacks: the pod log sub-resource, and a kubelet that runs a new pod by calling the stand-in for
// its image with the pod's mounts resolved to local folders and its env vars.
package com.draletra.plugins.stubs

import java.nio.file.{Path, Paths}
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue, RejectedExecutionException}

import io.fabric8.kubernetes.api.model.{EventBuilder, Pod}
import io.fabric8.kubernetes.client.NamespacedKubernetesClient
import io.fabric8.kubernetes.client.server.mock.{KubernetesCrudDispatcher, KubernetesMockServer}
import io.fabric8.kubernetes.client.utils.Serialization
import io.fabric8.mockwebserver.Context
import okhttp3.mockwebserver.{Dispatcher, MockResponse, MockWebServer, RecordedRequest}

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

object KubernetesStandIn {

  // The mock web server logs every request; kept as a field, since the logging keeps only a weak one.
  private val serverLogger = java.util.logging.Logger.getLogger(classOf[MockWebServer].getName)

  /**
   * A container image's stand-in: given its mounts (container path to local folder) and env vars,
   * it gives the exit code and the output.
   */
  type Image = (Map[String, Path], Map[String, String]) => (Int, String)
}

class KubernetesStandIn(images: Map[String, KubernetesStandIn.Image]) extends Dispatcher {

  private val PodsPath = "/api/v1/namespaces/([^/]+)/pods".r
  private val LogPath = "/api/v1/namespaces/([^/]+)/pods/([^/]+)/log".r

  private val crud = new KubernetesCrudDispatcher()
  private val logs = new ConcurrentHashMap[String, String]()
  private val server =
    new KubernetesMockServer(new Context(Serialization.jsonMapper()), new MockWebServer(), new java.util.HashMap(), this, false)

  /** Every pod created, as it was sent. */
  val createdPods = new ConcurrentLinkedQueue[Pod]()

  def start(): Unit = {
    KubernetesStandIn.serverLogger.setLevel(java.util.logging.Level.WARNING)
    server.init()
  }

  def stop(): Unit = server.destroy()

  def client(): NamespacedKubernetesClient = server.createClient()

  override def dispatch(request: RecordedRequest): MockResponse = {
    (request.getMethod, request.getPath.takeWhile(_ != '?')) match {
      case ("GET", LogPath(namespace, name)) =>
        Option(logs.get(s"$namespace/$name"))
          .fold(new MockResponse().setResponseCode(404))(new MockResponse().setResponseCode(200).setBody(_))
      case ("POST", PodsPath(_)) =>
        val body = request.getBody.readUtf8()
        val response = crudCall(crud.handleCreate(request.getPath, body))
        if (response.getStatus.matches("\\S+ 2\\d\\d .*")) {
          val pod = Serialization.unmarshal(body, classOf[Pod])
          createdPods.add(pod)
          Future(kubelet(pod))
        }
        response
      case _ =>
        crudCall(crud.dispatch(request))
    }
  }

  private def kubelet(pod: Pod): Unit = {
    val namespace = pod.getMetadata.getNamespace
    val name = pod.getMetadata.getName
    val podPath = s"/api/v1/namespaces/$namespace/pods/$name"
    val container = pod.getSpec.getContainers.get(0)
    images.get(container.getImage) match {
      case None =>
        setStatus(podPath, """{"phase":"Pending"}""")
        val event = new EventBuilder()
          .withNewMetadata().withNamespace(namespace).withName(s"$name.pull").endMetadata()
          .withNewInvolvedObject().withKind("Pod").withNamespace(namespace).withName(name).endInvolvedObject()
          .withReason("ErrImagePull").withType("Warning").withMessage(s"Failed to pull image ${container.getImage}")
          .build()
        crudCall(crud.handleCreate(s"/api/v1/namespaces/$namespace/events", Serialization.asJson(event)))
      case Some(image) =>
        setStatus(podPath, """{"phase":"Running","conditions":[{"type":"Ready","status":"True"}]}""")
        val volumes = pod.getSpec.getVolumes.asScala.map(v => v.getName -> Paths.get(v.getHostPath.getPath)).toMap
        val mounts = container.getVolumeMounts.asScala.map(m => m.getMountPath -> volumes(m.getName).resolve(m.getSubPath))
        val env = container.getEnv.asScala.map(e => e.getName -> e.getValue)
        val (exitCode, output) = image(mounts.toMap, env.toMap)
        logs.put(s"$namespace/$name", output)
        setStatus(
          podPath,
          s"""{"phase":"${if (exitCode == 0) "Succeeded" else "Failed"}","conditions":[{"type":"Ready","status":"False"}],
             |"containerStatuses":[{"name":"${container.getName}","state":{"terminated":{"exitCode":$exitCode}}}]}""".stripMargin
        )
    }
  }

  // The mock unregisters a closed watch only after stopping its sender, and an event for that watch
  // in between throws and leaves the request unanswered: the call is made again once it is gone.
  private def crudCall(call: => MockResponse, attempts: Int = 100): MockResponse =
    try synchronized(call)
    catch {
      case _: RejectedExecutionException if attempts > 1 =>
        Thread.sleep(50)
        crudCall(call, attempts - 1)
    }

  // A JSON patch answers 404 once the pod is deleted, where a replace would create it again.
  private def setStatus(podPath: String, status: String): Unit =
    crudCall(crud.handlePatch(podPath, s"""[{"op":"add","path":"/status","value":$status}]"""))
}
