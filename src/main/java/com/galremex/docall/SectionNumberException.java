/*
 * Checked exception thrown by SectionNumberVisitor when an expected child element is missing.
 */
package com.galremex.docall;

public class SectionNumberException extends Exception {
    public SectionNumberException(String msg) {
	super(msg);
    }

    public SectionNumberException(String msg, Throwable cause) {
	super(msg, cause);
    }
}
