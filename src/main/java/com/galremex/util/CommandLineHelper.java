package com.galremex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides several useful methods for command-line utility programs.
 */

public class CommandLineHelper
{
	
	/**
	 * Concatenated into every message; stays null until set, which prints as "null: ...".
	 */
	String prefix;
	String commandUsage;
	boolean doDebug;
	boolean doVerbose;
	

/////////////////////
// OPTION HANDLING //
/////////////////////	


	/**
	 * Sets the command-line prefix that will be used in log messages.
	 */
	
	public void setPrefix(String pref)
	{
		prefix=pref;
	}
	
	
	/**
	 * Sets whether debugging messages will be printed.
	 */
	public void setDebug(boolean enabled)
	{
		doDebug = enabled;
	}
	

	/**
	 * Sets whether verbose logging will be done.
	 */
	public void setVerbose(boolean enabled)
	{
		doVerbose=enabled;
	}
	
	
	
	public boolean getDebug()
	{
		return doDebug;
	}	
	
	public boolean getVerbose()
	{
		return doVerbose;
	}


	/**
	 * Sets a usage message that will be displayed if something
	 * goes wrong while the program is running.
	 */
	
	public void setUsage(String usage)
	{
		this.commandUsage=usage;
	}
	
	
///////////
// LOGGING //
/////////////
	
	public void die(String msg)
	{
		System.err.println(prefix + ": " + msg);
		System.exit(1);
	}

	
	/**
	 * Prints the message, then the usage text, then exits with status 1.
	 */
	public void dieUsage(String msg)
	{
		System.err.println(prefix + ": " + msg);
		printUsage();
		System.exit(1);
	};
	
	
	public void dieError(String msg, Exception ex)
	{
		// Unlike error() and warn(), the stack trace is printed whatever the debug setting, ahead
		// of the summary line.
		ex.printStackTrace();
		System.err.println(prefix + ": " + msg + ": " + ex.getMessage());
		System.exit(1);
	}


	public void error(String msg)
	{
		System.err.println( prefix + " SEVERE: " + msg );
	}


	public void error(String msg, Throwable ex)
	{
		System.err.println( prefix + " SEVERE: " + msg + ": " + ex.getMessage() );
		// The stack trace is printed only when debugging is enabled.
		if(doDebug) ex.printStackTrace();
	}
	
	
	public void warn(String msg)
	{
		System.err.println( prefix + " WARNING: " + msg );
	}


	public void warn(String msg, Throwable ex)
	{
		System.err.println( prefix + " WARNING: " + msg + ": " + ex.getMessage() );
		if(doDebug) ex.printStackTrace();
	}


	public void debug(String msg)
	{
		if(doDebug) System.err.println( prefix + ": " + msg );
	}


	public void verbose(String msg)
	{
		// Verbose output goes to stdout; every other message goes to stderr.
		if(doVerbose) System.out.println( prefix + ": " + msg );
	}

	
	public void printUsage()
	{
		// Prints "null" if setUsage was never called.
		System.err.println(commandUsage);
	}


////////////////////////////////
// OPTION PROCESSING HELPERS  //
////////////////////////////////

	public final static String OPTION_ON = "on";
	public final static String NON_OPTION = "NON_OPTION";

	public Map processOptions(String[] args)
	{
		return processOptions(args, null);
	}

	/**
	 * A supplied defaults map is filled in place and returned, and later arguments overwrite
	 * defaults and earlier ones with the same name. A bare "-v" stores "v" -> "on".
	 */
	public Map processOptions(String[] args, Map defaults)
	{
		Map options = null;

		// Check if defaults were provided:
		if(defaults == null) {
			// Nope -- instantiate the options Map:
			options = new HashMap();
		} else {
			// Yes -- use the supplied Map:
			options = defaults;
		}

		for(int i=0;i<args.length;i++) {

			// Is this an option?
			if(args[i].startsWith("-")) {

				// Yes -- .. and does option have a value?
				int nameEnd = args[i].indexOf("=");
				if(nameEnd == -1) {
					// No -- the rest of the string is the name:
					nameEnd = args[i].length();
				}

				// Store the option:
				String optionName = args[i].substring(1,nameEnd);
				// The value is everything after the first "=", so "-out=a=b" stores "out" ->
				// "a=b".
				if(args[i].indexOf("=") != -1) {
					options.put(optionName, args[i].substring(args[i].indexOf("=") + 1));
				} else {
					options.put(optionName, OPTION_ON);
				}
			} else {
				// No -- this is a non-option:
				handleNonOption(options, args[i]);
			}
		}
		
		return options;
	}


	/**
	 * Handles non-option command-line parameters.
	 * 
	 * All non-options are stored under NON_OPTION, joined by spaces.
	 */
	void handleNonOption(Map options, String val)
	{
		
		// Non-options are joined in order with single spaces, so "a" then "b" gives "a b". A
		// non-String already stored under NON_OPTION makes this cast throw ClassCastException.
		String existing = (String) options.get(NON_OPTION);

		// Is there an existing "non-option"?
		if(existing != null) {
			// Yes -- append:
			options.put(NON_OPTION, existing  + " " + val);
		} else {
			// No -- store:
			options.put(NON_OPTION, val);
		}
	}

	/**
	 * Constructs a CommandLineHelper using the supplied utility name, which
	 * will be used as a prefix in log messages.
	 */
	public CommandLineHelper(String pref)
	{
		setPrefix(pref);
	}

}
