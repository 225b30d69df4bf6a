package com.galremex.docall;

import com.galremex.resource.ResourceException;
import com.galremex.resource.ResourceLoader;
import com.galremex.resource.ResourceURIResolver;
import com.galremex.util.CommandLineHelper;
import com.galremex.util.TimeIdGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *  This is the main DocAll class. This is what you call when you want to run
 *  DocAll. The constructor requires nothing more than the name of a .dax file.
 *  The included main method uses this constructor, so looking there for usage
 *  info might be helpful. This program could be used as a front-end to an
 *  additional text processing back end if desired. The returned XML document
 *  consolidates everything in the .dax file. Call generateDocument() to get
 *  this document.
 *
 *  @see DshConverter
 */
public class DocAll {
  //file extension and name handling
  static final CommandLineHelper helper = new CommandLineHelper("DocAll");
  static final String DOCME_EXT = ".docme";
  static final String SHORTHAND_EXT = ".dsh";
  static final String ERROR_DOCME = "errorpage.docme";
  //merged document structure
  static final String DOCALL_TAG = "docall";
  static final String DOC_TAG = "doc";
  static final String DOCME_TAG = "docme";
  static final String CONTENT_TAG = "content";
  static final String SECTION_TAG = "section";
  static final String TARGETDOC_TAG = "targetdoc";
  static final String DOCALLEXCEPTION_TAG = "docall-exception";
  //copy me
  static final String COPYME_TAG = "file-copy";
  //attribute names
  static final String REF_ATTR = "ref";
  static final String TEMPID_ATTR = "tempid";
  static final String TEMPNUMBER_ATTR = "tempnumber";
  static final String COPYMESUBDIR_ATTR = "subdir";
  static final String COPYMEFILE_ATTR = "file";

  static final boolean DEFAULT_USE_ERROR_DOCS = true;

  //related to XSL transformations
  static Map TRANSFORMER_CACHE = new HashMap();
  static final TransformerFactory TRANS_FACTORY = TransformerFactory.newInstance();

  //debug and verbose output settings
  static boolean DEBUG = false;
  static PrintStream DEBUG_STREAM = System.err;
  static boolean VERBOSE = false;
  static PrintStream VERBOSE_STREAM = System.out;

  //the .dax file being processed
  URL daxURL;

  //current context URL
  Stack urlContext;

  //file to use for output
  Document daxDocument;

  //whether or not to generate error docs on DocAllExceptions
  boolean useErrorDocs;

  /**
   *
   *	Method getTransformer : gets a transformer, caching it if necessary
   *
   *		@param xslFileName
   *		@return Transformer
   *		@throws ResourceException
   *		@throws TransformerConfigurationException
   */
  static Transformer getTransformer(String xslFileName) throws
      ResourceException, TransformerConfigurationException {
    Transformer trans = (Transformer) TRANSFORMER_CACHE.get(xslFileName);
    if (trans == null) {
      //no transformer found in cache, have to create one now
      //first we create a URIResolver to handle xsl:includes
      TRANS_FACTORY.
          setURIResolver(new ResourceURIResolver(DocAll.class));
      ResourceLoader res = ResourceLoader.getResourceLoader(DocAll.class);
      Document xslDoc = res.getXMLDocument(xslFileName, false);
      trans = TRANS_FACTORY.newTransformer(new DOMSource(xslDoc));
      //now we put it in the cache
      TRANSFORMER_CACHE.put(xslFileName, trans);
    }
    return trans;
  }

  /**
   *	Method processDocAll : processes the dax doc by
   *  1) opening an input stream on the dax URL
   *  2) creating a dom from this document
   *  3) processing the dax doc by creating doc nodes under the main dax doc
   *
   *		@throws DocAllException
   */
  void processDocAll() throws DocAllException {
    daxDocument = null;
    NodeList kids = null;
    try {
      InputStream is = daxURL.openStream();
      daxDocument = loadDOM(new InputSource(is));
      kids = daxDocument.getDocumentElement().getChildNodes();
    }
    catch (IOException ex) {
      helper.error("Could not access the DAX file "+daxURL, ex);
      throw new DocAllException("Could not access DAX file", ex);
    }
    catch (SAXException ex) {
      String context = "";
      String contextLine = "";
      if (ex instanceof SAXParseException) {
        int line = ( (SAXParseException) ex).getLineNumber();
        try {
          BufferedReader bread = new BufferedReader(new InputStreamReader(
              daxURL.openStream()));
          context = getContextBlock(daxURL.getFile(),
                                    getContextLines(bread, line - 3, 7));
          contextLine = ", line " + line;
        }
        catch (IOException oops) {
          helper.error("Exception occurred while reporting on SAXException! ", oops);
        }
      }

      throw new DocAllException("Parsing error in [" + daxURL.getFile()+contextLine+"]",
                                ex, context);
    }
    catch (ParserConfigurationException ex) {
      //maybe XML subsystem missing or broken
      throw new DocAllException("XML subsystem error", ex);
    }

    //look for and process any docall-includes
    NodeList includes = daxDocument.getElementsByTagName("docall-include");
    for (int i=0; i<includes.getLength(); i++) {
      Element include = (Element)includes.item(i);
      String filename = include.getAttribute("href");
      URL inc = null;
      try {
        //get the file
        inc = new URL((URL)urlContext.peek(), filename);
        Document tempDoc = loadDOM(new InputSource(inc.openStream()));
        //get docall-include's root element as an imported node
        Element loadedRoot = tempDoc.getDocumentElement();
        Node importedRoot = daxDocument.importNode(loadedRoot, true);
        //insert as a child of the daxDoc
        include.getParentNode().insertBefore(importedRoot, include);
        include.getParentNode().removeChild(include);
        i--; //the live list no longer holds the replaced include
      } catch (MalformedURLException ex) {
        helper.error("Bad URL ["+filename+"]", ex);
      } catch (IOException ex) {
        helper.error("Could not access file "+inc, ex);
        throw new DocAllException("Could not access file "+inc, ex);
      } catch (SAXException ex) {
        String context = "";
        String contextLine = "";
        if (ex instanceof SAXParseException) {
          int line = ( (SAXParseException) ex).getLineNumber();
          try {
            BufferedReader bread = new BufferedReader(new InputStreamReader(
                inc.openStream()));
            context = getContextBlock(inc.getFile(),
                                      getContextLines(bread, line - 3, 7));
            contextLine = ", line " + line;
          }
          catch (IOException oops) {
            helper.error("Exception occurred while reporting on SAXException! ", oops);
          }
        }

        throw new DocAllException("Parsing error in [" + inc.getFile()+contextLine+"]",
                                  ex, context);
      } catch (ParserConfigurationException ex) {
        //maybe XML subsystem missing or broken
        throw new DocAllException("XML subsystem error", ex);
      }
    }
    helper.verbose("Begin compiling DAX file: " + daxURL);

    //collect the docs first: processDoc removes a doc that fails
    List docs = new ArrayList();
    for (int i = 0; i < kids.getLength(); i++) {
      if (kids.item(i).getNodeType() == Element.ELEMENT_NODE &&
          DOC_TAG.equals( ( (Element) kids.item(i)).getTagName())) {
        docs.add(kids.item(i));
      }
    }
    for (Iterator it = docs.iterator(); it.hasNext(); ) {
      processDoc( (Element) it.next());
    }
    helper.verbose("Done compiling document.");
  }

  /**
   *	Method processDoc : processes the doc nodes under the main dax doc
   *  For each node
   *  1) add the tempID attribute --> this really isn't necessary
   *  2) extract the url from the ref attribute and load it
   *  3) process the child docs of the doc node
   *
   *		@param doc Element
   */
  void processDoc(Element doc) {
    helper.verbose("Processing: " + doc.getAttribute(REF_ATTR));
    doc.setAttribute(TEMPID_ATTR, TimeIdGenerator.generateId());
    //process nested doc tags, if present
    NodeList kids = doc.getChildNodes();
    Document docme = null;
    try {
      docme = getDocument(doc.getAttribute(REF_ATTR));
      Element docmeRoot = docme.getDocumentElement();
      /*****
       *** Build content element
       ****/
      Document daxDoc = doc.getOwnerDocument();
      Node docmeImport = daxDoc.importNode(docmeRoot, true);
      Element content = daxDoc.createElement(CONTENT_TAG);
      content.appendChild(docmeImport);
      Node firstSubDoc = null;
      List subDocs = new ArrayList();

      for (int i = 0; i < kids.getLength(); i++) {
        if (kids.item(i).getNodeType() == Element.ELEMENT_NODE) {
          //this is a temp hack for now, have to revisit to make sure
          //the nesting is in the proper place
          if (DOC_TAG.equals( ( (Element) kids.item(i)).getTagName())) {
            if (firstSubDoc == null)
              firstSubDoc = kids.item(i);
            subDocs.add(kids.item(i));
          }
        }
      }
      //insert first: a sub doc that fails is removed from this doc
      doc.insertBefore(content,firstSubDoc);
      for (Iterator it = subDocs.iterator(); it.hasNext(); ) {
        processDoc( (Element) it.next());
      }
      urlContext.pop(); //remove the docme's url

    }
    catch (DocAllException ex) {
      //remove doc, log error
      try {
        doc.getParentNode().removeChild(doc);
      } catch (NullPointerException ex2) {
        helper.error("Another error occurred when trying to exclude document: ", ex2);
      } catch (DOMException ex2) {
        helper.error("Another error occurred when trying to exclude document: ", ex2);
      }
      helper.error("Non-fatal compilation error",ex);
    }
  }

  /**
   *	Method getDocument : returns a docme document for the document reference doc
   *
   *		@param docname
   *		@return Document
   *		@throws DocAllException
   */
  Document getDocument(String docname) throws DocAllException {
    if (docname == null)
      throw new DocAllException("Document name was null!");
    if (docname.equals(""))
      throw new DocAllException("Document name was an empty string!");
    InputStream docIn = null;
    Document parsedDoc = null;
    URL currentContext = (URL) urlContext.peek();
    try {
      URL docURL = new URL(currentContext, docname + DOCME_EXT);
      try {
        docIn = docURL.openStream();
        urlContext.push(docURL);
        parsedDoc = loadDOM(new InputSource(docIn));
        docIn.close();
      }
      catch (IOException ex) {
        //could not load/parse the file, try new shorthand file
        docURL = new URL(currentContext, docname + SHORTHAND_EXT);
        DshConverter conv = null;
        try {
          urlContext.push(docURL);
          conv = new DshConverter(docURL);
          parsedDoc = loadDOM(new InputSource(conv.getReader()));
        }
        catch (IOException ex2) {
          //source file not found
          throw new DocAllException("Could not load the source file for [" +
                                    docname + "]", ex2);
        }
        catch (SAXException ex2) {
          //error parsing shorthand
          //get line info from SAXParseException
          String context = "";
          String contextLine = "";
          try {
            if (ex2 instanceof SAXParseException) {
              SAXParseException parseEx = (SAXParseException) ex2;
              int line = parseEx.getLineNumber();
              if (line != -1) {
                BufferedReader bread = new BufferedReader(new DshConverter(docURL).
                    getReader());
                context = getContextBlock("Docme generated from " + docname +
                                          SHORTHAND_EXT,
                                          getContextLines(bread, line - 3, 7));
                contextLine = ", line " + line;
              }
            }
          }
          catch (IOException oops) {
            helper.error("Error when trying to report SAXException!", oops);
          }
          throw new DocAllException(
              "The Docme generated by the shorthand converter for [" + docname +
              contextLine + "] was not parsable!", ex2, context);
        }
      }
      catch (SAXException ex) {
        String context = "";
        String contextLine = "";
        try {
          if (ex instanceof SAXParseException) {
            SAXParseException parseEx = (SAXParseException) ex;
            int line = parseEx.getLineNumber();
            if (line != -1) {
              BufferedReader bread = new BufferedReader(new InputStreamReader(
                  docURL.openStream()));
              List lines = getContextLines(bread, line - 3, 7);
              context = "(" + docname+DOCME_EXT+"...\n";
              for (Iterator it = lines.iterator(); it.hasNext(); ) {
                context += it.next() + "\n";
              }
              context += "...)";
              contextLine = ", line " + line;
            }
          }
        }
        catch (IOException oops) {
          helper.error("Exception while reporting SAXException!", oops);
        }
        throw new DocAllException("Error parsing Docme file [" + docname +
                                  contextLine + "]", ex, context);
      }
      return parsedDoc;
    }
    catch (MalformedURLException ex) {
      throw new DocAllException("Malformed URL for file [" + docname + "]", ex);
    }
    catch (ParserConfigurationException ex) {
      throw new DocAllException("XML subsystem failure on file [" +
                                docname + "]", ex);
    }
    catch (DocAllException ex) {
      //generate error page, unless we were instructed not to
      if (useErrorDocs) {
        try {
          helper.error("Non-fatal compilation error", ex);
          Document errPage = generateErrorPage(ex.toString());
          helper.warn("An error page was inserted in place of [" + docname + "]");
          return errPage;
        } catch (Exception ex3) {
          helper.error("OOPS! An error occured when trying to load the error page document for ["+docname+"]."+
                       " NOT INSERTING ERROR PAGE.", ex3);
          urlContext.pop();
          throw ex;
        }
      } else {
        //we don't want to generate an error page
        //so, rethrow the exception
        urlContext.pop();
        throw ex;
      }
    }
  }

  /**
   *	Method generateErrorPage
   *
   *		@param msg
   *		@return Document
   *		@throws ParserConfigurationException
   *		@throws SAXException
   *		@throws ResourceException
   */
  Document generateErrorPage(String msg) throws ParserConfigurationException, SAXException, ResourceException {
    //this doesn't handle resources & stuff very cleanly...
    Document errorDoc = ResourceLoader.getResourceLoader(getClass()).getXMLDocument(ERROR_DOCME, false);
    NodeList nodes = errorDoc.getDocumentElement().getElementsByTagName(DOCALLEXCEPTION_TAG);
    Element errorElement = (Element)nodes.item(0); //should be only one
    Text errorText = errorDoc.createTextNode(msg);
    errorElement.appendChild(errorText);
    return errorDoc;
  }

  /**
   *	Method setUseErrorDocs : set whether to use error docs for internal exceptions
   *
   *		@param val
   */
  void setUseErrorDocs(boolean val) {
    useErrorDocs = val;
  }

  /**
   *	Method getUseErrorDocs : get whether to use error docs for internal exceptions
   *
   *		@return boolean
   */
  boolean getUseErrorDocs() {
    return useErrorDocs;
  }

  /**
   *	Method loadDom : parses a file and returns the DOM
   *
   *		@param insource
   *		@return Document
   *		@throws IOException
   *		@throws ParserConfigurationException
   *		@throws SAXException
   */
  static Document loadDOM(InputSource insource) throws IOException,
      ParserConfigurationException, SAXException {
    Document dom = null;
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    dom = docBuilder.parse(insource);
    return dom;
  }

  /**
   *	Method getContextLines : returns a list with the line number and line of an array
   *  of lines specified
   *
   *		@param bread
   *		@param start
   *		@param length
   *		@return List
   *		@throws IOException
   */
  static List getContextLines(BufferedReader bread, int start, int length) throws
      IOException {
    //if negative start, begin at the first line with half the length
    if (start < 0) {
      start = 1;
      length /= 2;
    }
    List lines = new ArrayList();
    String line = bread.readLine();
    for (int i = 1; i < start + length && line != null; i++) {
      if (i >= start) {
        lines.add(i + ": " + line);
      }
      line = bread.readLine();
    }
    return lines;
  }

  /**
   *	Method toXML : serializes a node as XML text
   *
   *		@param node
   *		@return String
   *		@throws TransformerException
   */
  static String toXML(Node node) throws TransformerException {
    StringWriter out = new StringWriter();
    TRANS_FACTORY.newTransformer().transform(new DOMSource(node), new StreamResult(out));
    return out.toString();
  }

  //format context lines as a block
  static String getContextBlock(String source, List lines) {
    String context = "(" + source + "...\n";
    for (Iterator it = lines.iterator(); it.hasNext(); ) {
      context += it.next() + "\n";
    }
    context += "...)";
    return context;
  }

  /**
   *	Method generateDocument : processes the .dax file and generates merged document
   *  using all the .docme files
   *
   *		@return Document
   *		@throws DocAllException
   */
  public Document generateDocument() throws DocAllException {
    //get merged document
    processDocAll();
    //attach section numbers
    try {
      SectionNumberVisitor numberer = new SectionNumberVisitor(daxDocument);
      numberer.attachNumbers();
    }
    catch (SectionNumberException ex) {
      helper.error("Error while attaching section numbers via SectionNumberVisitor", ex);
      throw new DocAllException("(see error log)");
    }
    return daxDocument;
  }

  /**
   *	Method main : program entry point
   *
   *		@param args
   */
  public static void main(String[] args) {
    String usg = "DocAll: Usage: java com.galremex.docall.DocAll [-d|-v|-b|-nobad] <builddir>] <file.dax>\n";
    usg += "";
    usg += "    Options summary:\n";
    usg += "     -d        Debugging on\n";
    usg += "     -v        Verbose on\n";
    usg += "     -b <dir>  Set build directory\n";
    usg += "     -nobad    Don't generate error documents\n";
    usg += "     DUDE\n";
    helper.setUsage(usg);
    Map opts = helper.processOptions(args);
    String daxFilename = null;
    boolean noBad = false;

    //Process command line arguments
    if ("on".equals(opts.get("v")))
      helper.setVerbose(true);
    if ("on".equals(opts.get("d")))
      helper.setDebug(true);
    if ("on".equals(opts.get("nobad"))) noBad = true;

    // Get the file name
    if (opts.get(CommandLineHelper.NON_OPTION) != null) {
      daxFilename = (String) opts.get(CommandLineHelper.NON_OPTION);
      if (daxFilename.indexOf(" ") != -1)
        helper.dieUsage("Please specify only one structure file");
    }
    else {
      helper.dieUsage("Please specify a structure file");
    }
    File daxFile = new File(daxFilename);
    if (!daxFile.exists())
      helper.dieUsage("DAX file <" + daxFilename + "> doesn't exist.");
    if (!daxFile.isFile())
      helper.dieUsage("<" + daxFilename + "> is not a regular file.");
    if (!daxFile.canRead())
      helper.dieUsage("Cannot read DAX file <" + daxFile + ">");
    try {
      //Process DAX file
      DocAll processor = new DocAll(daxFile.toURL());
      if (noBad) {
        processor.setUseErrorDocs(false);
      }
      Document docall = processor.generateDocument();
      //print to (for now) stdout the generated document
      System.out.println(toXML(docall.getDocumentElement()));
    }
    catch (TransformerException ex) {
      helper.die("Could not print the generated document: " + ex.getMessage());
    }
    catch (MalformedURLException ex) {
      ex.printStackTrace();
      helper.die("File <" + daxFile.toString() +
                    "> didn't parse correctly into a URL: " +
                    ex.getMessage());
    }
    catch (DocAllException ex) {
      helper.die("Encountered a fatal DocAll error while processing: " +
                    ex.getMessage());
    }
  }


  /**
   *	Constructor DocAll
   *
   *		@param url
   */
  public DocAll(URL url) {
    daxURL = url;
    urlContext = new Stack();
    urlContext.push(url);
    daxDocument = null;
    useErrorDocs = DEFAULT_USE_ERROR_DOCS;
  }

}
