package com.galremex.resource;

/**
 * A {@link ResourceLoader} will throw a ResourceException in a variety
 * of cases.
 *
 */
public class ResourceException extends Exception{
	
	/**
	 * -1 means the line is unknown, and toString then leaves the line out.
	 */
	public int lineNumber = -1;
	public String systemId;
    
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Produces text such as "[File: a.xml, line: 12] " before the usual message. With no systemId
     * nothing is prefixed, even if a line is set.
     */
    public String toString() {
        String res = "";
        if (systemId != null) {
            res += "[File: " + systemId;
            if (lineNumber != -1) {
                res += ", line: " + lineNumber;
            }
            res += "] ";
        }
        res += super.toString();
        return res;
    }
	
	/**
	 * Default constructor.
	 */
	public ResourceException () {
		super();
	}
	
	/**
	 * Constructor.
	 * @param arg the error message
	 */
	public ResourceException(java.lang.String arg) {
		super (arg);
	}
	/**
	 * Constructor.
	 * @param mesg
	 * @param filename
	 * @param line
	 */
	public ResourceException(String mesg, String filename, int line) {
		super (mesg);
		systemId = filename;
		lineNumber = line;
	}
}
