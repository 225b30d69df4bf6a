package com.galremex.docall;

/**
 *  This exception can be stored in an XML document as an error message voucher,
 *  or it could be displayed in some other form.
 */
class DocAllException extends Exception {
  Exception exception; //used to "hide" other exception, or just to pass along
  String context; //string representation of failure context


	/**
	 *	Method getException : returns another exception, if there is one held
	 *
	 *		@return Exception
	 */
	public Exception getException() {
		return exception;
	}		

	/**
	 *	Method toString : overrides the message, namely by adding other info
   *  if present
	 *
	 *		@return String
	 */
	public String toString() {
    String ret = "DocAllException: "+getMessage();
    if (exception!=null)
      ret += "\n"+exception.toString();
    if (context!=null && !"".equals(context))
      ret += "\n"+context;
    return ret;
  }

/**
 *	Constructor DocAllException
 *
 *		@param msg
 */
  public DocAllException(String msg) {
    super(msg);
  }

  public DocAllException(String msg, Exception ex) {
    super(msg);
    this.exception = ex;
  }

  public DocAllException(String msg, Exception ex, String ctx) {
    super(msg);
    this.exception = ex;
    this.context = ctx;
  }
}
