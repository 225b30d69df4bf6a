/*
 * Wraps a failure from one pipeline worker thread and keeps that worker, so the failing stage's
 * transformer name can be looked up afterwards.
 */
package com.galremex.docall;

public class TransformWorkerException
  extends Exception
{
  TransformerPipeline.TransformWorker worker;

  TransformerPipeline.TransformWorker getWorker() { return(worker); }

  public TransformWorkerException(TransformerPipeline.TransformWorker worker, Throwable cause) {
    super("TransformWorker failed", cause);
    this.worker = worker;
  }
}
