/*
 * Checked exception that carries a message and, optionally, the underlying cause.
 */
package com.galremex.docall;

public class PostProcessingException
  extends Exception
{
  public PostProcessingException(String message) {
    super(message);
  }

  public PostProcessingException(String message,
			   Throwable cause) {
    super(message, cause);
  }
}
