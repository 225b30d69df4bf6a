package com.galremex.resource;

import com.galremex.util.SafeTrimmedResourceBundle;
import com.galremex.util.TrimmedResourceBundle;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This loads resources from the classpath of a particular class.  
 */
public final class ResourceLoader  implements ImageObserver, ErrorHandler {

	/**
	 * Holds one loader per class, created on first request; entries are never removed.
	 */
	private static Map resourceLoaders = new HashMap ();
	
	/**
	 * Bundle caches are nested maps: class loader, then locale, then base name, then bundle.
	 * Trimmed and safe bundles use separate caches, so one base name can map to both types.
	 */
	static Map bundleCache = createCache ();
	static Map safeBundleCache = createCache ();
	
	/**
	 * Sentinel keys used by the overloads that take no class loader or no locale.
	 */
	static final String NO_CLASSLOADER = "noclassloader";
	static final String NO_LOCALE = "nolocale";
	
	/**
	 * The NO_CLASSLOADER then NO_LOCALE level is pre-filled so the single-argument getBundle can
	 * chain lookups without null checks.
	 */
	static final Map createCache() {
		Map cache = new HashMap ();
		Map localeMap = new HashMap();
		cache.put(NO_CLASSLOADER,localeMap);
		Map baseNameMap = new HashMap ();
		localeMap.put(NO_LOCALE,baseNameMap);
		return cache;
	}
	
	/**
	 * Synchronized so that concurrent first requests for one class share a single loader.
	 */
	public final static synchronized ResourceLoader getResourceLoader (Class resourceClass) {
		ResourceLoader loader = (ResourceLoader) resourceLoaders.get (resourceClass);
		if (loader == null) {
			loader = new ResourceLoader (resourceClass);
			resourceLoaders.put(resourceClass, loader);
		}
		return loader;
	}
	

	
	public final static TrimmedResourceBundle getBundle (String baseName) throws MissingResourceException {
		return (TrimmedResourceBundle) getBundle (baseName,bundleCache,TrimmedResourceBundle.class);
	}
	
	public final static SafeTrimmedResourceBundle getSafeBundle (String baseName) throws MissingResourceException {
		return (SafeTrimmedResourceBundle) getBundle (baseName,safeBundleCache,SafeTrimmedResourceBundle.class);
	}
	
	/**
	 * Builds the bundle by reflection through a public (String) constructor of classImpl. It is
	 * cached only on success, so a failed build is retried on the next call.
	 */
	final static synchronized ResourceBundle getBundle (String baseName, Map cache, Class classImpl) throws MissingResourceException {
		ResourceBundle bundle = (ResourceBundle) ((Map)((Map)cache.get(NO_CLASSLOADER)).get(NO_LOCALE)).get(baseName);
		if (bundle == null) {
			try {
				Constructor constructor = classImpl.getConstructor(new Class [] {String.class});
				bundle = (ResourceBundle) constructor.newInstance(new Object [] {baseName});
			} catch (NoSuchMethodException ex) {
				throw new MissingResourceException("No matching constructor: "+ex.getMessage(),classImpl.getName(),null);
			} catch (InvocationTargetException ex) {
				// A MissingResourceException thrown by the bundle's constructor is passed on
				// unchanged. Any other reflection failure becomes a MissingResourceException
				// naming classImpl, with a null key.
				if (ex.getCause() instanceof MissingResourceException) {
					throw (MissingResourceException) ex.getCause();
				}
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			} catch (IllegalAccessException ex) {
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			} catch (InstantiationException ex) {
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			}
			((Map) ((Map)cache.get(NO_CLASSLOADER)).get(NO_LOCALE)).put(baseName, bundle);
		}
		return bundle;
	}
	
	public final static TrimmedResourceBundle getBundle (String baseName, java.util.Locale locale) throws MissingResourceException {
		return (TrimmedResourceBundle) getBundle (baseName, locale, bundleCache,TrimmedResourceBundle.class);
	}
	
	public final static SafeTrimmedResourceBundle getSafeBundle (String baseName, java.util.Locale locale) throws MissingResourceException {
		return (SafeTrimmedResourceBundle) getBundle (baseName, locale, safeBundleCache,SafeTrimmedResourceBundle.class);
	}
	
	final static synchronized ResourceBundle getBundle (String baseName, java.util.Locale locale, Map cache, Class classImpl) throws MissingResourceException {
		ResourceBundle bundle = null;
		try {
		// The locale level may not exist yet; the resulting NullPointerException is treated as a
		// cache miss.
		bundle = (ResourceBundle) ((Map)((Map)cache.get(NO_CLASSLOADER)).get(locale)).get(baseName);
		} catch (NullPointerException ex) {
		bundle = null;
		}
		if (bundle == null) {
			try {
				// classImpl needs a public (String, Locale) constructor, because getConstructor
				// sees only public ones.
				Constructor constructor = classImpl.getConstructor(new Class [] {String.class,java.util.Locale.class});
				bundle = (ResourceBundle) constructor.newInstance(new Object [] {baseName,locale});
			} catch (NoSuchMethodException ex) {
				throw new MissingResourceException("No matching constructor: "+ex.getMessage(),classImpl.getName(),null);
			} catch (InvocationTargetException ex) {
				if (ex.getCause() instanceof MissingResourceException) {
					throw (MissingResourceException) ex.getCause();
				}
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			} catch (IllegalAccessException ex) {
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			} catch (InstantiationException ex) {
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			}
			// Creates the locale level the first time this locale is used.
			Map localeMap = (Map) ((Map)cache.get(NO_CLASSLOADER)).get(locale);
			if (localeMap == null) {
				localeMap = new HashMap();
				((Map) cache.get(NO_CLASSLOADER)).put(locale, localeMap);
			}
			((Map) ((Map)cache.get(NO_CLASSLOADER)).get(locale)).put(baseName, bundle);
		}
		return bundle;
	}
	
	public final static TrimmedResourceBundle getBundle (String baseName, java.util.Locale locale, ClassLoader loader) throws MissingResourceException {
		return (TrimmedResourceBundle) getBundle (baseName, locale, loader, bundleCache,TrimmedResourceBundle.class);
	}
	
	public final static SafeTrimmedResourceBundle getSafeBundle (String baseName, java.util.Locale locale, ClassLoader loader) throws MissingResourceException { 
		return (SafeTrimmedResourceBundle) getBundle (baseName, locale, loader, safeBundleCache, SafeTrimmedResourceBundle.class);
	}
	
	final static synchronized ResourceBundle getBundle (String baseName, java.util.Locale locale, ClassLoader loader, Map cache, Class classImpl) throws MissingResourceException {
		ResourceBundle bundle = null;
		try {
			// Either the loader level or the locale level may be missing; a NullPointerException
			// here means a cache miss.
			bundle = (ResourceBundle) ((Map) ((Map) cache.get(loader)).get(locale)).get(baseName);
		} catch (NullPointerException ex) {
			bundle = null;
		}
		if (bundle == null) {
			try {
				Constructor constructor = classImpl.getConstructor (new Class [] {String.class, java.util.Locale.class, ClassLoader.class});
				bundle = (ResourceBundle) constructor.newInstance(new Object [] {baseName,locale,loader});
			} catch (NoSuchMethodException ex) {
				throw new MissingResourceException("No matching constructor: "+ex.getMessage(),classImpl.getName(),null);
			} catch (InvocationTargetException ex) {
				if (ex.getCause() instanceof MissingResourceException) {
					throw (MissingResourceException) ex.getCause();
				}
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			} catch (IllegalAccessException ex) {
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			} catch (InstantiationException ex) {
				throw new MissingResourceException(ex.getMessage(),classImpl.getName(),null);
			}
			// Creates the loader and locale levels as needed before storing the bundle.
			Map clMap = (Map) cache.get(loader);
			if (clMap == null) {
				clMap = new HashMap();
				cache.put(loader,clMap);
			}
			Map localeMap = (Map) ((Map) cache.get(loader)).get(locale);
			if (localeMap == null) {
				localeMap = new HashMap();
				((Map) cache.get(loader)).put(locale, localeMap);
			}
			((Map) ((Map) cache.get(loader)).get(locale)).put(baseName, bundle);
		}
		return bundle;
	}
	
	/**
	 * Loads the entire resource as a String.
	 * @param resourceName a string specifying the resource name or relative path returned by <code>Class.getResource()</code>.
	 * @throws ResourceException if a problem occurs
	 * @throws IOException if a problem occurs
	 */
	public final String getString (String resourceName) throws ResourceException, IOException {
    		// Read character by character, so line breaks are kept as they are.
    		BufferedReader buff = new BufferedReader (new InputStreamReader(getStream(resourceName)));
    		StringBuffer sb = new StringBuffer();
    		int c = buff.read();
    		while (c != -1) {
    			sb.append((char) c);
    			c = buff.read();
    		}
    		buff.close();
    		return sb.toString();
	}
	
	/**
	 * Loads each line of the resource as a string, and returns a List containing
	 * strings.
	 * @param resourceName a string specifying the resource name or relative path returned by <code>Class.getResource()</code>.
	 * @throws ResourceException if a problem occurs
	 * @throws IOException if a problem occurs
	 */
	public final List getLines (String resourceName) throws ResourceException, IOException {
		// Line terminators are stripped from each entry, and an empty resource gives an empty
		// list.
		List lines = new ArrayList ();
		BufferedReader buff = new BufferedReader (new InputStreamReader(getStream(resourceName)));
		String line = buff.readLine();
		while (line != null) {
			lines.add(line);
			line = buff.readLine();
		}
		buff.close();
		return lines;
	}
	
	
	/**
	 * Returns an <code>InputStream</code> of a particular resource.
	 * @param resourceName a string specifying the resource name or relative path returned by <code>Class.getResource()</code>.
	 * @throws ResourceException if a problem occurs
	 */
	public final InputStream getStream (String resourceName) throws ResourceException {
		// A name without a leading slash resolves relative to clazz's package; a name with one
		// resolves from the classpath root.
		InputStream in = clazz.getResourceAsStream(resourceName);
		if (in == null) {
			throw new ResourceException ("Resource does not exist: "+resourceName);
		}
		return in;
	}
	
	/**
	 * Returns an <code>Image</code> from a resource, waiting until it is loaded.
	 * @param resourceName a string specifying the resource name or relative path returned by <code>Class.getResource()</code>.
	 * @throws ResourceException if a problem occurs
	 */
	public final Image getImage (String resourceName) throws ResourceException {
		// Blocks until the toolkit reports either the whole image or an error.
		Toolkit tk = Toolkit.getDefaultToolkit();
		URL resURL = clazz.getResource (resourceName);
		if (resURL == null) {
			throw new ResourceException ("Resource does not exist: "+resourceName);
		}
		Image img = tk.getImage (resURL);
		if (img == null) {
			throw new ResourceException ("Toolkit.getImage() returned null: "+resourceName);
		}
		// The flags are guarded by this monitor, which imageUpdate also holds, so a notifyAll
		// cannot slip in between the flag check and wait.
		synchronized (this) {
			imageError = false;
			// prepareImage returns true when the image is already complete, which skips the wait;
			// -1,-1 asks for the image at its own size.
			imageLoaded = tk.prepareImage(img,-1,-1,this);
			while (!imageLoaded && !imageError) {
				try {
					// An interrupt does not end the wait; the loop keeps going until a flag is
					// set.
					wait ();
				} catch (InterruptedException ie) { }
			}
		}
		if (imageError) {
			throw new ResourceException ("Error loading image: "+resourceName);
		}
		return img;
	}
	private boolean imageLoaded;
	private boolean imageError;
    
    public final synchronized boolean imageUpdate(Image img, int infoFlags, int x, int y, int w, int h) {
 		// ALLBITS marks a complete still image and FRAMEBITS a complete animation frame; either
 		// one counts as loaded.
 		if ((infoFlags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0) {
 			imageLoaded = true;
 			notifyAll();
		} else if ((infoFlags & (ImageObserver.ERROR)) != 0) {
			imageError = true;
			notifyAll();
		}
        // Returning true keeps the toolkit sending updates.
        return true;
    }
	
	/**
	 * Returns an XML <code>Document</code> object for the uri specified.
	 * 
	 * @param  resourceName   a string specifying the resource name or relative path returned by <code>Class.getResource()</code>.
	 * @throws ResourceException if a problem occurs
	 */
	public final Document getXMLDocument (String resourceName) throws ResourceException {
		return getXMLDocument (resourceName,true);
	}
	
	/**
	 * Returns an XML <code>Document</code> object for the uri specified.
	 * 
	 * @param  resourceName   a string specifying the resource name or relative path returned by <code>Class.getResource()</code>.
	 * @param  doValidation  a boolean indicating whether DTD
	 *                       validation should be performed on the XML document
	 * @throws ResourceException if a problem occurs
	 * @throws IllegalArgumentException if uri specified is bad
	 */
	public final Document getXMLDocument (String resourceName, boolean doValidation)
		throws ResourceException, IllegalArgumentException {
		if ( resourceName == null )
			throw new IllegalArgumentException( "resourceName cannot be null!" );
		Document doc = null;
		try {
			// A missing resource gives a null stream, which the parser rejects with
			// IllegalArgumentException; the stream overload turns that into "Resource does not
			// exist".
			InputStream instream = clazz.getResourceAsStream (resourceName);
			doc = getXMLDocument (instream, doValidation);
			return doc;
		} catch (ResourceException ex) {
			// Replaces any systemId the parser supplied with the resource name, and restarts the
			// stack trace here.
			ex.systemId = resourceName;
			ex.fillInStackTrace();
			throw ex;
		} catch (IllegalArgumentException ex) {
			IllegalArgumentException thrown = new IllegalArgumentException ("For resource " + resourceName + ": " + ex.getMessage());
			thrown.fillInStackTrace();
			throw thrown;
		}
	}
	
	/**
	 * Returns an XML <code>Document</code> object for the data contained in
	 * the <code>InputStream</code> passed in.
	 * 
	 * @param  instream An InputStream containing valid XML data.
	 * @param  doValidation  a boolean indicating whether DTD
	 *                       validation should be performed on the XML document
	 * @return a DOM Document object representing the XML parsed from instream
	 * @throws ResourceException if a problem occurs
	 */
	public final Document getXMLDocument (InputStream instream, boolean doValidation)
		throws ResourceException {
		Document dom = null;
		try {       
			//      DOM document parser.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setValidating(doValidation); 
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// This loader acts as the error handler, so warnings and non-fatal validation errors
			// also abort the parse.
			docBuilder.setErrorHandler(this);
			docBuilder.setEntityResolver (new ResourceEntityResolver(clazz));
			dom = docBuilder.parse (instream);
			instream.close();
			return dom;
		} catch (IllegalArgumentException ex) {
			throw new ResourceException ("Resource does not exist");
		} catch (IOException ex) {
			throw new ResourceException ("getXMLDocument():IOException:\t"+ex.toString());
		} catch (ParserConfigurationException ex) {
			throw new ResourceException ("getXMLDocument():ParserResourceException:\t"+ex.toString());
		} catch (SAXException ex) {
            Exception subEx = ex.getException();
			if (subEx == null) subEx = ex;
			// Unwraps the ResourceException, carrying file and line, that error, fatalError or
			// warning wrapped.
			if ((subEx != null) && (subEx instanceof ResourceException)) {
				ResourceException confEx = (ResourceException)subEx;
				// Keeps the parser's systemId when it supplied one.
				if (confEx.systemId == null) confEx.systemId = "(InputStream)";
				throw confEx;
			}
			subEx.printStackTrace();
			throw new ResourceException (subEx.getMessage(), "(InputStream)",-1);
		}
	}

	/**
	  * Error handler to report errors and warnings
	  */
	public final void error(SAXParseException ex) throws SAXException {
		String error = "Validation error (non-fatal): "+ex;
		// The exception is wrapped because the handler may throw only SAXException; getXMLDocument
		// unwraps it again.
		throw new SAXException (new ResourceException (error,ex.getSystemId(),ex.getLineNumber()));
	}

	/**
	  * Error handler to report errors and warnings
	 */
	public final void fatalError(SAXParseException ex) throws SAXException {
		String error = "Validation error (fatal): "+ex;
		throw new SAXException(new ResourceException (error,ex.getSystemId(),ex.getLineNumber()));
	}
	/**
	  * Error handler to report errors and warnings
	 */
	public final void warning(SAXParseException ex) throws SAXException {
		String error = "Validation warning: "+ex;
		throw new SAXException(new ResourceException (error,ex.getSystemId(),ex.getLineNumber()));
	}
	
	Class clazz;
	
	/*
	 * Constructor
	 */
     
   private ResourceLoader (Class loadClass) {
		clazz = loadClass;
	}
}
