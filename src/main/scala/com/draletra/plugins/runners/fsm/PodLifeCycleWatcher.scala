/*
 * Turns watch events for a pod into messages for an actor. On a MODIFIED event it sends PodStarted
 * when the pod is ready. Otherwise it sends PodFinished with the first container's exit code once
 * that container has terminated. Other actions and watch closes send nothing.
 */
package com.draletra.plugins.runners.fsm

import akka.actor.ActorRef
import com.draletra.plugins.runners.fsm.PodStateFSM.{PodFinished, PodStarted}
import io.fabric8.kubernetes.api.model.{ContainerState, Pod}
import io.fabric8.kubernetes.client.internal.readiness.Readiness
import io.fabric8.kubernetes.client.{KubernetesClientException, Watcher}

import scala.util.Try

private[fsm] class PodLifeCycleWatcher(tellTo: ActorRef) extends Watcher[Pod] {

  override def eventReceived(eventAction: Watcher.Action, pod: Pod): Unit = {
    val modified = eventAction == Watcher.Action.MODIFIED
    // Readiness is tested first, so a pod matching both conditions yields only PodStarted, and
    // each ready modification sends it again.
    if (modified && startCondition(pod)) {
      tellTo ! PodStarted
    } else if (modified && terminatedCondition(pod)) {
      tellTo ! terminatedEvent(pod)
    }
  }

  @inline
  private def startCondition(pod: Pod) = {
    Readiness.isPodReady(pod)
  }

  private def terminatedCondition(pod: Pod) = {
    // Only the first container is inspected; a missing status list or a null terminated state
    // gives false instead of throwing.
    getContainerState(pod).toOption.flatMap(state => Option(state.getTerminated)).isDefined
  }

  private def terminatedEvent(pod: Pod) = {
    // The exit code stays wrapped in Try, so a read failure reaches the actor as Failure.
    PodFinished(getContainerState(pod).map(_.getTerminated.getExitCode))
  }

  private def getContainerState(pod: Pod): Try[ContainerState] = Try(pod.getStatus.getContainerStatuses.get(0).getState)

  override def onClose(cause: KubernetesClientException): Unit = {}
}
