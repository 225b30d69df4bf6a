/*
 * Resolves every href a TrAX engine passes against the fixed base URL given at construction,
 * ignoring the engine's own base argument. Each call opens a new stream and wraps it in a
 * StreamSource, and any URL or I/O failure becomes a TransformerException naming the href.
 */
package com.galremex.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class RelativeURIResolver implements URIResolver {
	
	static final boolean DEBUG = false;
	URL myBase;

    /**
     * Called by the TrAX engine to resolve references to relative filenames.
     *
     * @param href
     * @param base
     * @return javax.xml.transform.Source
     */
	public Source resolve(String href, String base) throws TransformerException {
		String fname = href;
		URL sourceFile = null;
		try {
			// With a base of file:/xsl/main.xsl, the href common.xsl becomes file:/xsl/common.xsl.
			sourceFile = new URL(myBase, fname);
		} catch (MalformedURLException ex) {
			throw new TransformerException ("Could not access file: " + fname);
		}    		
		if (sourceFile == null) {
			throw new TransformerException("Could not access file: " + fname);
		}
		InputStream is = null;
		try {
			is = sourceFile.openStream();
			return new StreamSource (is);        					
		} catch (IOException ex) {
			throw new TransformerException ("Could not access file: " + fname);
		}
		
	}
		
	public RelativeURIResolver (URL base) {
		// Checked here so that resolve never combines an href with a null base.
		if (base==null) {
			throw new IllegalArgumentException ("base URL cannot be null");
		}	
		myBase = base;
	}
		
}
