package com.galremex.util;

import java.util.Locale;

/**
 * A version of TrimmedResourceBundle which tolerates missing messages
 * by substituting in a string which has the requested key.  This is
 * to make sure that resource bundles never fail, even if they are missing
 * a key.  This is usually what you want in an app.
 */

public class SafeTrimmedResourceBundle extends TrimmedResourceBundle 
{
	public static final String MISSING = "Missing key: ";
	/**
	* Overridden in order to return a placeholder string for missing keys
	*/
	public Object handleGetObject(String key) 
	{
		// The superclass returns the trimmed value, or null when the key is absent.
		Object obj = super.handleGetObject(key);

		// Because this never returns null, lookups through ResourceBundle never throw
		// MissingResourceException for this bundle. Each miss is logged to stderr and returns
		// "Missing key: " plus the key.
		if (obj == null) {
			System.err.println("SafeTrimmedResourceBundle: " + 
				"key not found: " + key);
			return MISSING + key;
		} else {
			return obj;
		}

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

	public SafeTrimmedResourceBundle(String baseName)
	{
		super(baseName);
	}
 		
	public SafeTrimmedResourceBundle(String baseName, Locale locale)
	{
		super(baseName, locale);
	}
		
	/**
	 * All loading rules live in the TrimmedResourceBundle constructor.
	 */
	public SafeTrimmedResourceBundle(String baseName, 
		Locale locale, ClassLoader cl)
	{
		super(baseName, locale, cl);
	}

}
