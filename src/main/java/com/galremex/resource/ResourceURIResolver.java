package com.galremex.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class ResourceURIResolver implements URIResolver {
	
    public static final String RESOURCE_PREFIX = "resource://";
	
    static final boolean DEBUG=false;

	Class local;

	public Source resolve(String href, String base)
		throws TransformerException {
		// A null href is handled like any href without the prefix.
		if ((href != null) && (href.startsWith(RESOURCE_PREFIX))) {
			String fname = href.substring(RESOURCE_PREFIX.length());
			URL sourceFile = local.getResource(fname);
			if (sourceFile == null) {
				Exception myEx = new ResourceException("Couldn't get resource: "+fname);
				throw new TransformerException ("Resource exception occurred",myEx);
			}
			InputStream is = null;
			try {
				is = sourceFile.openStream();
				return new StreamSource (is);            		
			} catch (IOException ex) {
				throw new TransformerException ("Could not access resource: "+fname);
			}					
		} else {
			return null;
		}
	}

	public ResourceURIResolver (Class resourceClass) {
		local = resourceClass;
	}

}
