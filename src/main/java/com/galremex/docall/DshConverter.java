/*
 * Converts a line-based shorthand text, read from a URL, into an XML document that is streamed out
 * through a pipe. getReader triggers prepareResults, which reads every input line into memory,
 * connects a PipedWriter to the returned PipedReader and starts a thread whose run calls
 * processLines. processLines writes the first line as the title section and passes each later line
 * through doContext, which tracks open elements on the elementContext stack, and then
 * doReplacement, which expands bracketed inline tags through processTag. Elements still open at
 * the end are closed by closeToContext before the closing docme tag. main prints the whole
 * converted stream to standard output.
 */
package com.galremex.docall;

import com.galremex.util.CommandLineHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

public class DshConverter implements Runnable {
  static final CommandLineHelper helper 
    = new CommandLineHelper("DshConverter");

  static final char SECTION_LEVEL  = '/';
  /**
   * Stack name of an open list; getClosingTag(UL) yields the end tag when a blank line ends the
   * list.
   */
  static final String UL = "ul";
  static final String DSH_EXT = ".dsh";
  /**
   * Inside these contexts a line starting with '/' or '-' is plain text, not a section heading or
   * list item.
   */
  static Set protectedBlocks = new HashSet();

  static 
  {
    protectedBlocks.add("div");
    protectedBlocks.add("code-listing");
    protectedBlocks.add("preprint-color-xml");
    protectedBlocks.add("print-color-xml");
  }



  /**
   * Source of the shorthand; set once by the constructor and read by prepareResults and in the
   * docme attribute.
   */
  URL dshURL;
  List inputLines;
  PipedWriter outputWriter;
  Reader resultsReader;

  /**
   * Names of the open output elements, innermost on top; a section is stored as its level string
   * plus "section", e.g. "//section", while the title section is plain "section".
   */
  Stack elementContext;


  /**
   * Prepares the conversion only on the first call; later calls return the same reader, so each
   * instance converts its input once.
   */
  public Reader getReader() 
    throws IOException
  {
    if (resultsReader == null) {
      prepareResults();
    }

    if (resultsReader != null) {
      return(resultsReader);
    }

    throw(new IOException("resultsReader was not created"));
  }

  void prepareResults()
    throws IOException
  {
    try {

      helper.debug("Processing URL: " + dshURL);
      helper.debug("");

      // The whole input is read here on the caller's thread, so a failure to open or read the URL
      // reaches the caller of getReader rather than the worker thread.
      inputLines = loadInputLines(dshURL.openStream());

      // The worker thread writes into this pipe and blocks when the pipe's buffer is full, so the
      // caller must keep reading the returned reader for the conversion to finish.
      outputWriter = new PipedWriter();
      resultsReader = new PipedReader(outputWriter);

      // kick off our processing; write to the output queue
      new Thread(this).start();
      
    } catch (IOException ex) {
      throw(ex);
    }
  }

  // Runnable interface
  public void run() {
    // A failure is only printed to standard error; it is not passed on to whoever reads
    // resultsReader.
    try {
      processLines();
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace();
    }

  }


  List loadInputLines(InputStream in) 
    throws IOException
  {
    List lineBuf = new ArrayList();
    // InputStreamReader without a charset decodes with the platform default encoding.
    BufferedReader bread = new BufferedReader(new InputStreamReader(in));
    String line = bread.readLine();
    while (line != null) {
      helper.debug("IN=" + line);
      lineBuf.add(line);
      line = bread.readLine();
    }	

    bread.close();
    return(lineBuf);
  }

  
  /*
    Line-wise conversion
    - leading slashes -> section nodes

    xml: -> print-color-xml
    pre-xml: -> preprint-color-xml
    listing: -> code-listing
    block: -> div
    -text -> listItem (in ulist)
   */
  void processLines()
    throws Exception
  {
	
    try {
      PrintWriter out = new PrintWriter(outputWriter);

      String line;

      helper.debug("<docme originalfile='" + dshURL + "'>");
      out.println("<docme originalfile='" + dshURL + "'>");
      // docme stays at the bottom of the stack so that the final closeToContext("docme") stops
      // just above it.
      elementContext.push("docme");

      Iterator it = inputLines.iterator();

      // Need to take first line as the title for the doc; an empty file has none
      line = it.hasNext() ? (String) it.next() : null;
      // The title line goes straight out as an attribute, so it is not expanded by doReplacement;
      // apostrophes are escaped because the attribute is single-quoted.
      if (line != null) {
	line = line.replaceAll("'", "&apos;");
	helper.debug("<section title='" + line + "'>");
	out.println("<section title='" + line + "'>");
	elementContext.push("section");
      } else {
	helper.debug("ERROR: did not find the title line!");
      }

      while (it.hasNext()) {
	line = doContext((String) it.next());

	if (line != null) {
	  line = doReplacement(line);
	  helper.debug("OUT: " + line);
	  out.println(line);
	}
      }

      // Clean up open tags
      out.println(closeToContext("docme"));

      // closeToContext("docme") has already closed everything opened after docme, so only docme's
      // own end tag remains.
      helper.debug("OUT: </docme>");
      out.println("</docme>");

      out.close();
      helper.debug("Done with shorthand");
      
    } catch (Exception ex) {
      throw(ex);
    }
  }

  /*
    Closes open elements until the target is on top of the stack
    (or, for a section target, a shallower section is on top).
    If the target is not found, the whole stack is closed.
   */
  String closeToContext(String target)
  {
    // With a section target such as "/section" (the parent of a "//" heading) open sections are
    // closed down to that level; any other target closes elements until that name is on top.
    if (target == null) {
      throw(new IllegalArgumentException("target context can't be null"));
    }

    String ret = "";
    while (!elementContext.isEmpty()) {
      String current = (String) elementContext.peek();
      // Example with "/section" on top and target "//section" (a "///" heading): target level
      // length 2 is greater than 1, so the loop stops and the new section nests inside the open
      // "/section" instead of closing it.
      if ((target.startsWith("/")) && (current.indexOf("section") != -1)
	  && (getLevelString(target).length() 
	      > getLevelString(current).length())) {
	// Sections stop at a section of a shallower level
	return(ret);
      }

      // The matching element itself stays open, so a new section is pushed as its child.
      if (current.equals(target)) {
	// other tags are consumed when their partner is found
        return(ret);

      }

      helper.debug("Closing: Stack peek: " + current);
      ret += getClosingTag(current);
      elementContext.pop();
    }

    return(ret);
  }


  /**
   * Closes paragraphs, lists and blocks until any section is on top, so that a new block element
   * nests directly in the current section.
   */
  String closeToSection()
  {
    String ret = "";
    while (!elementContext.isEmpty()) {

      String current = (String) elementContext.peek();
      if (current.indexOf("section") != -1) {
        return(ret);
      }

      helper.debug("Closing: Stack peek: " + current);
      ret += getClosingTag(current);
      elementContext.pop();
    }

    return(ret);
  }

  /**
    Return a "level string" consisting of 0 or more '/' characters, corresponding to the 
    level of the section in question.  (Level == depth in doc tree in this case.)

    If there are no leading slashes, this is a zero-length String.
    This allows string comparison of slash strings to make level increase/decrease easy.
   */
  String getLevelString(String line)
  {
    // Leading whitespace is ignored: "  //Intro" gives "//"; only the unbroken run of leading
    // slashes counts.
    line = line.trim();
    StringBuffer slashes = new StringBuffer();
    for (int i = 0; (i < line.length()) && (line.charAt(i) == '/'); i++) {
      slashes.append('/');
    }

    return(slashes.toString());
  }




  /**
    Converts a line according to the current element context.
   */
  String doContext(String line)
    throws DshException
  {
    if (line == null) {
      throw(new DshException(this, "Encountered null line"));
    }

    String ret;
    // The innermost open element decides how the line is read.
    String context = (String) elementContext.peek();

    if ("".equals(line)) {
      ret = "";

      // A blank line in a paragraph or directly in a section ends whatever is open down to the
      // section and starts a new paragraph; in a list it ends the list; anywhere else it passes
      // through empty.
      if ("p".equals(context) || (context.indexOf("section") != -1)) {
	ret = closeToSection();
        ret += "<p>";
        elementContext.push("p");
        return(ret);

      } else if ("ul".equals(context)) {
        ret = getClosingTag(UL);
        elementContext.pop();
        return(ret);
      }

      return(line);
    }

    // The slash test trims the line, but the block markers and list dash below must start in the
    // first column.
    if (line.trim().startsWith("/") 
        && !protectedFromSections(elementContext.peek())) {
      // not in a protected context, so start a section at the slash level
      String slashes = getLevelString(line);
      String myContext = slashes + "section";
      // For a one-slash heading the parent is the title section "section"; for "//" it is
      // "/section".
      String parentContext = slashes.substring(1) + "section";
      ret = closeToContext(parentContext);
      // The first occurrence of the slash run is the leading one, since only whitespace can
      // precede it; "  //Intro" gives afterSlash 4 and subtitle "Intro".
      int afterSlash = line.indexOf(slashes) + slashes.length();
      String subtitle = line.substring(afterSlash).trim().replaceAll("'", "&apos;");
      elementContext.push(myContext);
      helper.debug("Stack peek: " + elementContext.peek());
      ret += "<section title='" + subtitle + "'>";
      return(ret);

    } else if (line.startsWith("xml:")) {
      ret = closeToSection();
      elementContext.push("print-color-xml");
      ret += "<print-color-xml>\n";
      return(ret);
      
    } else if (line.startsWith(":xml")) {
      elementContext.pop();
      ret = "</print-color-xml>";
      return(ret);

    } else if (line.startsWith("pre-xml:")) {
      ret = closeToSection();
      elementContext.push("preprint-color-xml");
      ret += "<preprint-color-xml>\n";
            
      return(ret);

    } else if (line.startsWith(":pre-xml")) {

      elementContext.pop();
      ret = "</preprint-color-xml>";
      return(ret);
      
    } else if (line.startsWith("listing:")) {
      // Only the text between the first and second colon becomes the title: "listing:Demo:x" gives
      // title "Demo".
      StringTokenizer tok = new StringTokenizer(line, ":");

      tok.nextToken();  // skip the "listing"
      String title = "";
      if (tok.hasMoreTokens()) {
	title = " title=\"" + tok.nextToken() + "\"";
      }

      ret = closeToSection();
      elementContext.push("code-listing");
      ret += "<code-listing" + title + ">\n";
            
      return(ret);

    } else if (line.startsWith(":listing")) {
      elementContext.pop();
      ret = "</code-listing>";
      return(ret);

    } else if (line.startsWith("block:")) {
      ret = closeToSection();
      elementContext.push("div");
      ret += "<div>\n";
      return(ret);
      
    } else if (line.startsWith(":block")) {
      ret = "</div>\n";
      elementContext.pop();
      return(ret);
      
    } 

    else if (line.startsWith("-") && !protectedFromSections(context)) {
      ret = "";

      // Consecutive dash lines share one list; the list stays open until a blank line or a closing
      // step ends it.
      if (!"ul".equals(context)) {
        // start a new ulist
        elementContext.push("ul");
	ret += "<ul>";
      }

      int i = 0;
      // Skips the dash and any spaces or tabs after it: "-  item" yields "<li>item</li>".
      for (i = line.indexOf("-") + 1;
	   (i < (line.length())) && (line.charAt(i) == '\t' || line.charAt(i) == ' '); i++) ;

      ret += "<li>" + line.substring(i)
	+ "</li>";

      return(ret);
    } 

    else {
      // Inside a section, plain text opens a paragraph through the blank-line rule, so "Hello"
      // right after a heading becomes "<p>Hello".
      if ("print-color-xml".equals(context)) {
        // keep line breaks as <br/>

        line = line + "<br/>";
      } else if (context.indexOf("section") != -1) {
	line = (doContext("") + line);
      }
      return(line);
    }
    
  }


  /**
   * Takes Object because the stack holds untyped elements.
   */
  boolean protectedFromSections(Object context) 
  {
    return(protectedBlocks.contains(context));
  }

  /**
   * Each "[...]" pair is replaced by processTag's output for the text between the brackets: "See
   * [figref:f1] now" becomes "See <figure-link src='f1'/> now". Literal brackets are written as
   * [opentag] and [closetag].
   */
  String doReplacement(String line)
  {
    int current = 0;
    int tagOpen=-1, tagEnd=-1;

    StringBuffer res = new StringBuffer();

    tagOpen = line.indexOf("[", current);
    while(tagOpen != -1) {

      // The tag ends at the first ']' after its '[', so a '[' inside a tag becomes part of the tag
      // text.
      tagEnd = line.indexOf("]", tagOpen);
      if (tagEnd == -1) {
        // unterminated tag; the rest is copied as is
        break;
      }

      res.append(line.substring(current, tagOpen));
      res.append(processTag(line.substring(tagOpen+1, tagEnd)));

      current = tagEnd + 1;
      tagOpen = line.indexOf("[", current);
    }

    if (current < line.length()) {
      res.append(line.substring(current));
    }

    return(res.toString());
  }


  /**
    If the symbol begins with '/', it is translated to "section"
   */
  String getClosingTag(Object symbol) 
  {
    // Turns a stored section name such as "//section" back into the element name "section".
    String tagname = symbol.toString();
    if (tagname.startsWith("/")) {
      tagname = "section";
    }

    return("</" + tagname + ">");
  }


  String processTag(String tag) 
  {
    // Parts of a tag are separated by ':', the first part choosing the output element; an empty
    // tag "[]" yields nothing.
    StringTokenizer stok = new StringTokenizer(tag, ":");

    if (!stok.hasMoreTokens()) {
      return("");
    } else {
      try {
	String name = stok.nextToken();

	if ("img".equals(name)) {
	  String src = stok.nextToken();
	  return("<embed-image src='" + src + "'/>");

	} else if ("figure".equals(name)) {
	  String src = stok.nextToken();

	  String title = "";
	  if (stok.hasMoreTokens()) {
	    title = " title='"+stok.nextToken()+"'";
	  }
	  return("<figure src='" + src + "'" + title + "/>");	  

	} else if ("xref".equals(name)) {
	  // doc name runs up to the next '/'; drop the leading ':'
	  String doc = stok.nextToken("/").substring(1);
	  // After the switch to '/' as delimiter the next token holds the section: "xref:guide/Intro"
	  // gives doc "guide" and section "Intro", and a section may contain ':'.
	  String ret;
	  ret = "<xref doc=\"" + doc + "\"";
	  if (stok.hasMoreTokens()) {
	    String section = stok.nextToken();
	    ret += " section=\"" + section + "\"";
	  }
	  ret += "/>";

	  return(ret);

	} else if ("figref".equals(name)) {
	  String src = stok.nextToken();
	  return("<figure-link src='" + src + "'/>");

	} else if ("listingref".equals(name)) {
	  String title = stok.nextToken();

	  return("<listing-link title='" + title + "'/>");
	} else if ("slash".equals(name)) {
	  return("/");
	} else if ("opentag".equals(name)) {
	  return("[");
	} else if ("closetag".equals(name)) {
	  return("]");

	} else if ("xml".equals(name)) {
	  String tagname = stok.nextToken();
	  String docname = null;
	  String ret;
	  
	  // "xml:guide/para" gives name 'para' and doc 'guide'; without a slash no doc attribute is
	  // written.
	  int slash = tagname.indexOf("/");
	  if (slash != -1) {
	    docname = tagname.substring(0, slash);
	    tagname = tagname.substring(slash + 1);
	  }
	  ret = "<xmltag-link name='" + tagname + "'";

	  if (docname != null) {
	    ret += " doc='" + docname + "'";
	  }
	  ret += "/>";

	  return(ret);

	} else if (name.equals("javadoc")) {
	  String ret, link, pkgName, justClass, method, label;
	  String fullClass;
	  
	  label = "";
	  pkgName = justClass = method = fullClass = null;

	  link = stok.nextToken();
          if (stok.hasMoreTokens()) {
	    // theres a label
	    label = stok.nextToken();
          }

	  // "javadoc:java.util.List#size" gives package 'java.util', class 'List', method 'size' and,
	  // with no label part, the label "List.size".
	  int pound = link.indexOf("#");
	  if (pound != -1) {
	    fullClass = link.substring(0, pound);
	    method = link.substring(pound+1);
	  } else {
	    fullClass = link;
	  }

	  if (fullClass.indexOf(".") != -1) {
	    pkgName = fullClass.substring(0, fullClass.lastIndexOf("."));
	    justClass = fullClass.substring(fullClass.lastIndexOf(".") + 1);
	  } else {
	    justClass = fullClass;
	  }

	  ret = "<javadoc-link";
	  if (pkgName != null) {
	    ret += " package='" + pkgName + "'";
	  }
	  ret += " class='" + justClass + "'";
	  if (method != null) {
	    ret += " method='" + method + "'";
	  }


	  // assign best label, if none provided
	  if ("".equals(label)) {
	    if (method != null) {
	      label = justClass + "." + method;
	    } else {
	      label = justClass;
	    }
	  }
	  ret += ">" + label;

	  ret += " </javadoc-link>";

	  return(ret);
	} else if (name.equals("javadoc-package")) {
	  String pname = stok.nextToken();
	  String ret = "<javadoc-link package='" + pname + "'/>";
	  return(ret);
	}    else {
	  // return the 'leftovers' that couldn't be matched
	  return(tag);
	}
	

      } catch (NoSuchElementException ex) {

        // A required part is missing, as in "[img]"; the tag text is returned without its
        // brackets.
        ex.printStackTrace();
	System.err.println("Skipping this tag: " + tag);
        // return the 'leftovers' that couldn't be matched

        return(tag);

      }
    }

  }

  
  public static void main(String args[]) {
    helper.setUsage("DshConverter <basename>");

    String filename = null;
    File file = null;
    boolean doDebug = false;

    if (args.length < 1) {
      helper.dieUsage("Wrong number of args!");
    }
    
    // pos counts the arguments that start with "-", so the filename is the argument at that index
    // and the flags must come before it: "-d notes.dsh" picks "notes.dsh".
    int pos = 0;
    for (int i = 0; i<args.length; i++) {
      if (args[i].startsWith("-")) {
	if (args[i].equals("-d")) {
	  doDebug = true;
	}

        pos++;
      }
    }
    helper.setDebug(doDebug);

    filename = (pos < args.length) ? args[pos] : null;

    if ((filename == null) || "".equals(filename)) {
      helper.dieUsage("Bad filename!");
    }

    file = new File(filename);
    if (!file.exists()) {
      helper.die("File doesn't exist: " + filename);
    } 

    if (!file.canRead()) {
      helper.die("File cannot be opened for reading: " + filename+DSH_EXT);
    }

    try {
      URL url = file.toURL();
      DshConverter conv = new DshConverter(url);
      // getReader starts the conversion thread; readLine returns null once that thread closes its
      // end of the pipe.
      BufferedReader bread = new BufferedReader(conv.getReader());
      helper.debug("*** main(): BEGIN XML OUTPUT ***");
      String line = bread.readLine();
      while (line != null) {
	System.out.println(line);
	line = bread.readLine();
      }
      
      bread.close();

    } catch (MalformedURLException ex) {
      helper.die("Couldn't get URL to file: " + file);
    } catch (IOException ex) {
      ex.printStackTrace();
      helper.die(ex.getMessage());
    } 
    
  }

  public DshConverter(URL url) {
    // The stack starts empty; processLines pushes docme first.
    if (url == null) {
      throw(new IllegalArgumentException("URL cannot be null!"));
    }
    dshURL = url;
    resultsReader = null;

    elementContext = new Stack();

  }

  /**
   * Raised by doContext for a null line, carrying the converter that raised it.
   */
  static class DshException extends Exception {
    private final DshConverter converter;

    public DshException(DshConverter converter, String msg) {
      super(msg);
      this.converter = converter;
    }
  }
}
