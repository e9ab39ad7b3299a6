/*
 * Runs a Kubernetes pod through a per-request state-machine actor and returns the outcome as a
 * Future. Each run call wraps the client and pod in a Config and asks one shared guardian actor.
 * The guardian spawns a fresh FSMActor for that Config and passes it the asker's ref, so the FSM's
 * reply completes the Future, which is then cast to Response.
 */
package com.draletra.plugins.runners.fsm

import akka.actor.{Actor, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.draletra.plugins.runners.fsm.PodStateFSM.{Config, FSMActor, Start}
import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.client.KubernetesClient

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

private[runners] object PodRunner {

  private val system = ActorSystem("PodRunnerSystem")

  private val guardianActorRef = system.actorOf(Props(guardian))

  type Response = Either[PodError, PodOutput]

  def run(kubernetesClient: KubernetesClient,
          pod: Pod,
          startTimeout: FiniteDuration,
          runningTimeout: FiniteDuration): Future[Response] = {

    val config = Config(new FSMKubernetesClientWrapper(kubernetesClient), pod, startTimeout, runningTimeout)

    // Twice both phases combined, e.g. 30s start plus 60s running gives a 180s ask timeout.
    implicit val timeout: Timeout = Timeout((startTimeout + runningTimeout) * 2)

    (guardianActorRef ? config).mapTo[Response]
  }

  private def guardian = new Actor {
    override def receive: Receive = {
      case config: Config =>
        // Passing the asker's ref lets the FSM reply straight to the ask instead of through the
        // guardian.
        val senderRef = sender

        val fsm = context.actorOf(Props(new FSMActor(config)))
        fsm ! Start(senderRef)
    }
  }

  sealed trait PodError
  object PodError {
    case class StartFailure(errorMessage: String) extends PodError
    case class StartTimeout(podDebugInfo: String) extends PodError
    case class ExecutionFailure(errorMessage: String) extends PodError
    case class ExecutionTimeout(podDebugInfo: String) extends PodError
  }

  case class PodOutput(exitCode: Int, logs: String)
}
