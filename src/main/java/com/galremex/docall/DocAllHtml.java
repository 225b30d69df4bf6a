package com.galremex.docall;

import com.galremex.util.CommandLineHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Post-processes a DocAll DOM tree (anchors, links, navigation and
  * table of contents stylesheets) and turns the result into an HTML
  * website, writing one HTML page for each `doc' element.
  */

public class DocAllHtml {

    static final CommandLineHelper helper = new CommandLineHelper("DocAllHtml");

    static TransformerFactory transFactory = TransformerFactory.newInstance();
    static final String HTML_XSL = "docall-html.xsl";
    public static final String ANCHORS_SHEET = "docall-anchors.xsl";
    public static final String LINKS_SHEET = "docall-links.xsl";
    public static final String NAVIGATION_SHEET = "docall-navigate.xsl";
    public static final String TOC_SHEET = "docall-toc.xsl";
    public static final String HTML_PAGE_SHEET = "docall-html-page.xsl";
    public static final String HTML_ELEMENTS_SHEET = "docall-html-elements.xsl";

    // Important fragments from the XSLT that we need to refer to
    // in the code.
    public static final String TARGETDOC_PARM = "targetdoc";

    static final String DEFAULT_BUILD_DIR = "build";

    public static final String FULLTOC_NAME = "full-toc.html";
    public static final String FULLTOC_TARGET = "FULLTOC";

    Document entireDocument;
    Document expandedDoc;
    List stylesheets;
    Transformer htmlTransformer;
    Transformer pageTransformer;
    TransformerPipeline htmlPipe;
    String buildRoot;

    /** Sets the directory where all build files are located.
      * A relative name is resolved against the directory of the
      * context URL, or against the current directory if there is none.
      * With no name, DEFAULT_BUILD_DIR is used.
      */
    public void setBuildDir (String dirName, URL context) {
        if (dirName == null) {
            dirName = DEFAULT_BUILD_DIR;
        }
        File dirFile = new File(dirName);
        if (!dirFile.isAbsolute()) {
            File parentDir = null;
            if (context != null) {
                // The URL path is taken as a file path, so a context of file:/docs/site.dax makes
                // its parent /docs the base directory.
                parentDir = new File(context.getPath()).getParentFile();
            }
            else {
                // resolve the current directory through a dummy file name
                parentDir = new File("fdghf").getAbsoluteFile().getParentFile();
            }
            // With dirName "build" and that context, buildRoot becomes /docs/build; the path is
            // joined as a string and is not normalized.
            buildRoot = parentDir.toString() + File.separator + dirName;
        }
        else {
            buildRoot = dirName;
        }
    }

    /** Called to process the DocAll DOM tree after generation.
      */
    public void postProcessDocAll() throws PostProcessingException {

        // Cleared first so that a failed run leaves no result from an earlier run.
        expandedDoc = null;

        TransformerPipeline pipe = new TransformerPipeline();

        // Add the transformers specified by our sheet list
        Iterator it = stylesheets.iterator();
        while (it.hasNext()) {
            String sheet = (String) it.next();
            // The name has no leading slash, so it is looked up relative to this class's package
            // on the classpath.
            URL sheetURL = this.getClass().getResource(sheet);
            if (sheetURL == null) {
                throw new PostProcessingException("Could not access resource ["+sheet+"]");
            }

            try {
                pipe.addStylesheet(sheetURL, sheet);
            }
            catch (PipelineException ex) {
                throw new PostProcessingException ("Failure during pipeline composition" ,ex);
            }
        }

        // Do the transformation with our temp pipeline that will
        // get garbage-collected at the bottom of this method.
        // The result will be used later in the process...

        Source in = new DOMSource(entireDocument);
        // Each stylesheet is added in list order, so the order set in the constructor is the order
        // of the pipeline.
        DOMResult out = new DOMResult();
        try {
            pipe.transform(in,out);
        }
        catch (PipelineException ex) {
            throw new PostProcessingException("Failure during pipeline execution", ex);
        }

        // The DOMResult was given no node, so the transformer creates a new Document to hold the
        // result.
        expandedDoc = (Document) out.getNode();

    }

    /** Top-level method to render the processed, generated document to
      * appropriate output.  This includes ensuring the build directory exists
      * and writing the HTML pages into it.
      */
    public void generateWebsite() throws PostProcessingException, DocAllException {

        helper.verbose("Post-processing the compiled DocAll...");

        // Post-processing runs first, so a stylesheet failure aborts before the build directory is
        // created.
        postProcessDocAll();

	// See if our build directory needs created (assumes that if
	// it exists, it's good to go.)
	File build = new File(buildRoot);
	// An existing directory is used as it is; stale files stay, and pages with the same names are
	// overwritten.
	if (!build.exists()) {
	    if (!build.mkdirs()) {
		helper.error("Could not create directory: "+build);
		// get out as quickly as possible
		throw new DocAllException("(see error log)");
	    }
	}
	else {
	    // make sure we got a directory!
	    if (!build.isDirectory()) {
		helper.error("The file "+build+" exists but is not a directory!");
		throw new DocAllException("(see error log)");
	    }
	}

        // Capture the output and do the transform with a pipeline.
        // Make the output point to the base build dir.

        try {
            helper.verbose("Begin rendering website to '"+buildRoot+"'");
            renderHTMLPages (expandedDoc.getDocumentElement(), buildRoot);
            helper.verbose("Done!");
        }
        catch (Exception ex) {
            System.err.println("\nHTML rendering finished with errors! (This message should not be reached -- this is still gross error catching)\n"+ex.getMessage());
            ex.printStackTrace();
            throw new DocAllException("HTML rendering failed", ex);
        }
    }

    /** Walks the element tree below the given node and renders one HTML
      * file into buildDir for each `doc' element, using the HTML pipeline
      * on the expanded document.
      */
    public void renderHTMLPages (Node node, String buildDir) throws IOException {

        // Write out one HTML file for each `doc' element in the DOM tree.

        // Only the docs DocAll compiled have a tempid; a `doc' shown as sample XML gets no page.
        if (node.getNodeType() == Node.ELEMENT_NODE && "doc".equals(node.getNodeName())
            && ((Element) node).hasAttribute("tempid")) {

            Element doc = (Element) node;
            // Pages are named from the `ref' attribute, so two `doc' elements with the same ref
            // write the same file and the later one wins.
            String docFileName = doc.getAttribute("ref") + ".html";
            String targetId = doc.getAttribute("tempid");
            String fileName = buildDir + "/" + docFileName;
            // pageTransformer is the first stage of htmlPipe and is reused for every page, so this
            // parameter must be set before each transform to select the page being rendered.
            pageTransformer.setParameter(TARGETDOC_PARM, targetId);

            // A ref with folders (sub/start) writes its page into them.
            new File(fileName).getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(fileName);

            Result result = new StreamResult(os);
            // The source is always the whole expanded document, not this element; only the
            // targetdoc parameter tells the pages apart.
            Source source = new DOMSource(expandedDoc);
            try {
                helper.verbose("Rendering [" + docFileName + "]");

                htmlPipe.transform(source, result);
            }
            catch (PipelineException ex) {
                helper.error("Pipeline failure while rendering [" + docFileName + "]", ex);
                ex.printStackTrace();

                // stop rendering this subtree
                os.close();
                // Returning here skips the children of this element, so any `doc' nested inside a
                // failed page is not rendered, while its siblings still are.
                return;
            }
            os.close();

        }

        // Only element children are visited, and recursion depth follows the depth of the element
        // tree.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NodeList kids = node.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                if (kids.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    renderHTMLPages(kids.item(i), buildDir);
                }
            }
            return;
        }
    }

    public static void main (String[] args) {
        helper.setUsage("Usage: java com.galremex.docall.DocAllHtml [-v] [-d] [-b <builddir>] <structure.dax>");
        Map opts = helper.processOptions(args);
        String buildDir = null;
        String daxFilename = null;
        boolean noBad = false;
        
        if (opts.get("b") != null) {
            // A value of "on" means -b was given with no directory after it.
            if ("on".equals(opts.get("b"))) {
                helper.dieUsage("The '-b' option requires a directory name");
            }
            buildDir = (String) opts.get("b");
        }

        if ("on".equals(opts.get("v"))) {
            helper.setVerbose(true);
        }
        if ("on".equals(opts.get("d"))) {
            helper.setDebug(true);
        }
        if ("on".equals(opts.get("noBad"))) {
            noBad = true;
        }
        
        if (opts.get(CommandLineHelper.NON_OPTION) != null) {
	    daxFilename = (String) opts.get(CommandLineHelper.NON_OPTION);
            // A single file name that contains a space is rejected as well.
            if (daxFilename.indexOf(" ") != -1) {
                helper.dieUsage("Please specify only one structure file");
            }
        }
        else {
            helper.dieUsage("Please specify a structure file");
        }

        // Quick sanity check on the dax file for the user
        File daxFile = new File(daxFilename);
        if (!daxFile.exists()) {
            helper.dieUsage("DAX file <"+daxFilename+"> doesn't exist.");
        }
        if (!daxFile.isFile()) {
            helper.dieUsage("<"+daxFilename+"> is not a regular file.");
        }
        if (!daxFile.canRead()) {
	    helper.dieUsage ("Cannot read DAX file <"+daxFile+">");
        }

        try {
            DocAll processor = new DocAll (daxFile.toURL());

	    // pass on the debug and verbose flag...
	    DocAll.helper.setDebug(helper.getDebug());
	    DocAll.helper.setVerbose(helper.getVerbose());

            // Don't put in a dax error doc if there was a failure
            // in certain filters.
            if (noBad) {
                // With -noBad set, the DocAll processor is told not to use error documents.
                processor.setUseErrorDocs(false);
            }
            
            Document docall = processor.generateDocument();
	    DocAllHtml webProcessor = new DocAllHtml (docall, buildDir, daxFile.toURL());
            webProcessor.generateWebsite();
        }
        catch (MalformedURLException ex) {
	    ex.printStackTrace();
            helper.die("File <"+daxFile.toString()+"> didn't parse correctly into a URL: "+ex.getMessage());
        }
        catch (DocAllException ex) {
	    ex.printStackTrace();
            helper.die ("Encountered a fatal DocAll error while processing: "+ex.getMessage());
        }
        catch (PostProcessingException ex) {
	    ex.printStackTrace();
            helper.die ("Encountered a fatal PostProcessing error while processing: "+ex.getMessage());
        }
    }

    public DocAllHtml (Document docall, String buildDir) throws DocAllException {
	this(docall,buildDir,null);
    }

    public DocAllHtml (Document docall, String buildDir, URL context) throws DocAllException {
        entireDocument = docall;

        setBuildDir (buildDir,context);

        // Construct the XSLT stuff now so that we can crash early before
        // we need to generate everything.  Plug them into a pipeline.

        htmlPipe = new TransformerPipeline();

        // A missing sheet makes getResource return null; the resulting exception is caught below,
        // so the constructor fails instead of the later rendering.
        try {
            pageTransformer = transFactory.newTransformer (
                new StreamSource (this.getClass().getResource(HTML_PAGE_SHEET).openStream()));

            htmlTransformer = transFactory.newTransformer (
                new StreamSource (this.getClass().getResource(HTML_ELEMENTS_SHEET).openStream()));

            // The page sheet runs before the element sheet, and renderHTMLPages sets its targetdoc
            // parameter.
            htmlPipe.addTransformer(pageTransformer, HTML_PAGE_SHEET);
            htmlPipe.addTransformer(htmlTransformer, HTML_ELEMENTS_SHEET);
        }
        catch (Exception ex) {
            throw new DocAllException ("Couldn't build DocAllHtml instance", ex);
        }

        // With the data and pipeline setup, we now need to set up the
	// stylesheets to be used in the post-processing

	stylesheets = new LinkedList();
	// Order matters: anchors, links, navigation, then table of contents, as added to the
	// post-processing pipeline.
	stylesheets.add(ANCHORS_SHEET);
	stylesheets.add(LINKS_SHEET);
	stylesheets.add(NAVIGATION_SHEET);
	stylesheets.add(TOC_SHEET);

	// our default list of stylesheets (these must reside in the classpath)
    }
}
