/*
 * Checked exception for a failure while building or running a transformation pipeline.
 */
package com.galremex.docall;

public class PipelineException
  extends Exception
{
  public PipelineException(String message) {
    super(message);
  }

  public PipelineException(String message,
			   Throwable cause) {
    super(message, cause);
  }
}
