package com.galremex.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A version of ResourceBundle which trims off whitespace so you don't have to.
 */

public class TrimmedResourceBundle extends ResourceBundle 
{

	/**
	 * Constants-file entries merged with bundle entries; constants win on shared keys.
	 */
	Properties props;
	/**
	* Returns a properties value that's been trimmed. 
	*/
	public Object handleGetObject(String key) 
	{
		// Only String values are trimmed. A missing key returns null, so ResourceBundle falls back
		// to a parent or throws.
		Object uncut = props.get(key);

		if (uncut instanceof String) {
		  return ((String) uncut).trim();
		} else {
			return uncut;
		}

	}
	
	/**
	* If you insist on untrimmed strings, you can get them here.
	* @param key 
	* @return the string, untrimmed
	*/

	public String getUntrimmedString(String key)
	{
		// Properties.getProperty returns null for missing keys and for non-String values.
		return props.getProperty(key);
	}


	/**
	* Returns the keys of all loaded properties
	*/
  public Enumeration getKeys()
	{
		return props.keys();
	}


	public TrimmedResourceBundle(String baseName)
	{
		this(baseName, null);
	}
 		
	public TrimmedResourceBundle(String baseName, Locale locale)
	{
		this(baseName, locale, null);
	}

	/**
         * Loads both the specified bundle and a corresponding constants file.
         * <p>
         * Java resource bundles let you create "factory default" values to retrieve
         * in the absence of localized values. This doesn't work so well if your bundle
         * has non-resource stuff in it, like messages (which never need localization).
         * <p>
         * To fix this, each bundle has a corresponding bundlename.constants file 
         * which should live in the <B>same directory</B> as the bundle file. Note that if
         * the default ResourceBundle does <B>not</B> exist (eg: you have only localized
         * properties) then the constants file <B>must</B> exist.
         * <p>
         * When we cache up the properties, we'll treat them as if they were in the
         * resource bundle, since that's the most reasonable thing.
        */

	public TrimmedResourceBundle(String baseName, 
		Locale locale, ClassLoader cl)
	{
		URL constantURL = null;
		String constantName = null;
		try {
			// "com.x.Msgs" becomes "/com/x/Msgs.constants", resolved from the classpath root.
			// baseName keeps the slash form for getBundle below.
			baseName = baseName.replace('.', '/');
			constantName = "/"+ baseName + ".constants";
			constantURL = this.getClass().getResource(constantName);		}

		catch (NullPointerException ex) {
			ex.printStackTrace();
		}
					

		props = new Properties();

		boolean hasConstants = false;
		if (constantURL != null) {
			InputStream constStream = null;
			try {
				constStream = constantURL.openStream();
				props.load(constStream);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (constStream != null) constStream.close();
				} catch (IOException ex) { }
			}

			// Set even when loading failed, so a present but unreadable constants file still lets
			// a missing bundle pass.
			hasConstants = true;
		}


		ResourceBundle daddy = null;
		try {
			// The class loader is used only when a locale is also given.
			if (locale == null) {
				daddy = ResourceBundle.getBundle(baseName);
			} else {
				if (cl == null) {
					daddy = ResourceBundle.getBundle(baseName, 
																					 locale);
				} else {
					daddy = ResourceBundle.getBundle(baseName, 
																					 locale, cl);
				}
			}
		}

		catch (MissingResourceException ex) {
			// it's only a problem if we don't have the constants.
			// sooo, if there *are* constants, we keep going
			//
			if (!hasConstants) {
				// Rethrown only when there is no constants file; otherwise the properties come
				// from the constants alone.
				throw(ex);
			}


		}

		if (daddy != null) {
			Enumeration dadkeys = daddy.getKeys();
			String key = null;
			while (dadkeys.hasMoreElements()) {
				key = (String) dadkeys.nextElement();
	
				// it's illegal and immoral (not to mention undefined) to
				// clobber the values found in the constants file
	
				if (props.getProperty(key) == null) {
					props.setProperty(key, daddy.getString(key));
				} else {
					System.err.println("Property " + key + 
						" cannot be localized because " + 
						" the property exists in " + constantName + ".");
				}
			}
		}
	}

}
