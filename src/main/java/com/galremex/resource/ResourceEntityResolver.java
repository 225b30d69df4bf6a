package com.galremex.resource;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ResourceEntityResolver implements EntityResolver {
	public static final boolean DEBUG = false;
	public static final String RESOURCE_PREFIX = "resource://";
	Class clazz;
	
	public InputSource resolveEntity(String publicId,String systemId) {
		String location = null;
		if (systemId.startsWith(RESOURCE_PREFIX)) {
			location = systemId;
		} else if (systemId.startsWith(RESOURCE_PREFIX)) {
			location = systemId;					
		}
		if (location != null) {
			String fname = location.substring(RESOURCE_PREFIX.length());
			URL url = clazz.getResource(fname);
			if (url != null) {
				try {
					return new InputSource(url.openStream());
				} catch (IOException ex) {
					System.err.println (ex);
					return null;
				}
			}
		}
		// Null tells the parser to use its own resolution of systemId; this also happens when the
		// resource is missing or unreadable.
		return null; // use default
	}
	
	public ResourceEntityResolver (Class resourceClass) {
		clazz = resourceClass;
	}


}
