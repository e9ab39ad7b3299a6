/*
 * Runs one Kubernetes pod as a small actor state machine and answers a single requester with
 * either the pod's exit code and logs or an error. A Start message opens a lifecycle watch,
 * creates the pod and moves to a starting state. PodStarted then moves it to a running state, and
 * PodFinished in either state ends the run. Each of these two states schedules its own timeout
 * message to itself. Every exit after a successful start closes the watch, deletes the pod,
 * replies to the Start sender and stops the actor.
 */
package com.draletra.plugins.runners.fsm

import akka.actor.{Actor, ActorLogging, ActorRef, Cancellable, PoisonPill}
import com.draletra.plugins.runners.fsm.PodRunner.{PodError, PodOutput, Response}
import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.client.Watch

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

private[fsm] object PodStateFSM {

  case class Config(k8sWrapper: FSMKubernetesClientWrapper,
                    pod: Pod,
                    startTimeout: FiniteDuration,
                    runningTimeout: FiniteDuration)

  sealed trait Event

  final case class PodFinished(exitCode: Try[Int]) extends Event

  final case class Start(ref: ActorRef) extends Event

  case object PodStartTimeout extends Event

  case object PodStarted extends Event

  case object PodExecutionTimeout extends Event

  /**
   * Carries the open watch and reply target through the starting and running states, so cleanUp
   * can close the watch and answer the original sender.
   */
  case class Data(config: Config, replyTo: ActorRef, podLifecycleWatch: Watch)

  private[fsm] class FSMActor(config: Config) extends Actor with ActorLogging {

    import context._

    override def receive: Receive = idle(config)

    def idle(config: Config): Receive = {
      case Start(replyTo) =>
        log.debug("PodStateFSM::idle: Received Start")

        // The watch is opened before the pod is created, with self as its target. If opening it
        // fails, the for-comprehension stops and createPod is never called.
        val podLifecycleWatchTry = config.k8sWrapper.podLifeCycleWatch(config.pod, self)

        val dataTry = for {
          podLifecycleWatch <- podLifecycleWatchTry
          _ <- config.k8sWrapper.createPod(config.pod)
        } yield {
          Data(config, replyTo, podLifecycleWatch)
        }

        dataTry match {
          case Failure(e) =>
            // If only createPod failed, the already opened watch is closed here. When the watch
            // itself failed, map does nothing. No pod is deleted on this path.
            podLifecycleWatchTry.map(_.close())
            end(replyTo, Left(PodError.StartFailure(e.getMessage)))
          case Success(data) =>
            context.become(podStarting(data))
        }
    }

    def podStarting(data: Data): Receive = {
      // The timer is scheduled when this Receive is built, so each become starts a fresh timeout
      // for that state.
      val timeoutCancellable = timeout(data.config.startTimeout, PodStartTimeout)

      handlePodFinished(data, timeoutCancellable).orElse {
        case PodStarted =>
          log.debug("PodStateFSM::podStarting: Received PodStarted")

          timeoutCancellable.cancel()
          context.become(podRunning(data))

        case PodStartTimeout =>
          log.debug("PodStateFSM::podStarting: Received PodStartTimeout")

          timeoutCancellable.cancel()
          cleanUp(data, Left(PodError.StartTimeout(podInfo(data))))
      }
    }

    def podRunning(data: Data): Receive = {
      val timeoutCancellable = timeout(data.config.runningTimeout, PodExecutionTimeout)

      handlePodFinished(data, timeoutCancellable).orElse {
        case PodExecutionTimeout =>
          log.debug("PodStateFSM::podRunning: Received PodExecutionTimeout")

          timeoutCancellable.cancel()
          cleanUp(data, Left(PodError.ExecutionTimeout(podInfo(data))))
      }

    }

    def cleanUp(data: Data, response: Response): Unit = {
      log.debug("PodStateFSM::cleanUp")

      data.podLifecycleWatch.close()
      data.config.k8sWrapper.deletePod(data.config.pod)

      end(data.replyTo, response)
    }

    def end(replyTo: ActorRef, response: Response): Unit = {
      log.debug("PodStateFSM::end")
      replyTo ! response

      // Every path that ends a run sends a reply first and then stops the actor, so one actor
      // serves one Start.
      self ! PoisonPill
    }

    // Shared by the starting and running states: collects the logs and replies with the pod's output
    private def handlePodFinished(data: Data, timeoutCancellable: Cancellable): Receive = {
      // A failed exit code short-circuits before any log fetch. Success(0) with readable logs
      // yields Right(PodOutput(0, logs)), while a log fetch failure gives ExecutionFailure even
      // for exit code 0.
      case PodFinished(exitCodeTry) =>
        log.debug("PodStateFSM::podRunning: Received PodFinished")
        timeoutCancellable.cancel()

        val podOutputTry = for {
          exitCode <- exitCodeTry
          logs <- data.config.k8sWrapper.getPodLogs(data.config.pod)
        } yield PodOutput(exitCode, logs)

        val response = podOutputTry match {
          case Failure(ex) => Left(PodError.ExecutionFailure(ex.getLocalizedMessage))
          case Success(value) => Right(value)
        }
        cleanUp(data, response)
    }

    private def timeout(timeout: FiniteDuration, msg: Event): Cancellable = {
      system.scheduler.scheduleOnce(timeout, self, msg)
    }

    private def podInfo(data: Data): String = {

      // Placeholder text stands in for status or events that can't be read, so a timeout error can
      // always be built.
      val podStatus = data.config.k8sWrapper.getPodStatus(data.config.pod).map(_.toString).getOrElse("Could not get pod info")
      val podEvents =
        data.config.k8sWrapper.getPodEvents(data.config.pod).map(_.mkString("\n")).getOrElse("Could not get pod events")

      s"""
         |Pod status:
         |$podStatus
         |Pod events:
         |$podEvents""".stripMargin

    }

  }

}
