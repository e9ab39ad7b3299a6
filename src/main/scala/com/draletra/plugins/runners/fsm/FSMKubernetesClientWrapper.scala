/*
 * Wraps the fabric8 client operations on one pod, each addressed by the namespace and name in the
 * given pod's metadata, so that exceptions come back as Failure. Creating, deleting, reading the
 * pod, its status and its logs go through selectPod. The watch hands pod changes to a
 * PodLifeCycleWatcher that messages an actor. Events are listed by a separate field query.
 */
package com.draletra.plugins.runners.fsm

import akka.actor.ActorRef
import io.fabric8.kubernetes.api.model._
import io.fabric8.kubernetes.client.{KubernetesClient, Watch}

import scala.collection.JavaConverters._
import scala.util.Try

/**
  * Wraps the Kubernetes client calls used for a single pod, returning their results as `Try`.
  * @param kubernetesClient Underlying Kubernetes client
  */
private class FSMKubernetesClientWrapper(kubernetesClient: KubernetesClient) {

  /**
   * The caller owns the returned Watch and must close it to stop messages reaching tellTo.
   */
  def podLifeCycleWatch(pod: Pod, tellTo: ActorRef): Try[Watch] = {
    Try(
      kubernetesClient
        .pods()
        .inNamespace(pod.getMetadata.getNamespace)
        .withName(pod.getMetadata.getName)
        .watch(new PodLifeCycleWatcher(tellTo))
    )
  }

  def createPod(pod: Pod): Try[Pod] = {
    // Try.map also catches non-fatal exceptions, so a failing create becomes Failure just as a
    // failing selection does.
    selectPod(pod).map(_.create(pod))
  }

  def deletePod(pod: Pod): Try[Unit] = {
    selectPod(pod).map(_.delete())
  }

  def getPodLogs(pod: Pod): Try[String] = {
    selectPod(pod).map(_.getLog)
  }

  def getPodStatus(pod: Pod): Try[PodStatus] = {
    // If get() returns null, getStatus throws, and map turns that into Failure.
    selectPod(pod).map(_.get().getStatus)
  }

  def getPod(pod: Pod): Try[Pod] = {
    selectPod(pod).map(_.get())
  }

  def getPodEvents(pod: Pod): Try[List[Event]] = {
    // Events are matched only by involvedObject.name in the pod's namespace, so events of other
    // objects with the same name there are included.
    Try(
      kubernetesClient
        .events()
        .inNamespace(pod.getMetadata.getNamespace)
        .withField("involvedObject.name", pod.getMetadata.getName)
        .list()
        .getItems
        .asScala
        .toList
    )
  }

  private def selectPod(pod: Pod) = {
    Try(
      kubernetesClient
        .pods()
        .inNamespace(pod.getMetadata.getNamespace)
        .withName(pod.getMetadata.getName)
    )
  }
}
