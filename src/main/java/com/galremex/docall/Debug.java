package com.galremex.docall;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/** Development tool for tweaking XSLTs through the various
    DocAll XSL steps. 
    <p>
    Given a file and a stage number of 0 or less on the command line,
    Debug will run the given XML file through the first steps in the
    pipeline (AKA DocAll.generateDocument()) and output the generated DOM.
    <p>
    Given a higher stage number (e.g., 1), Debug will run the given
    XML file through that number of XSL stages following the initial
    generateDocument and output the resulting DOM.
 */
public class Debug {

    static TransformerFactory transFactory = 
        TransformerFactory.newInstance();

    /**
     * Exits with status 1 when fewer than two arguments are given, the stage is not an integer, or
     * the file does not exist; extra arguments are ignored.
     */
    public static void main(String[] args) throws Exception {
        String fileName = "";
        String stageStr = "";
        int stageNumber = -1;
        
        if (args.length < 2) {
            System.err.println(
                "Usage: PostProcessor < file> <stage>");
            System.exit(1);
        } else {
            fileName = args[0];
            stageStr = args[1];
        }
        try {
            stageNumber = Integer.parseInt(stageStr);
        } catch (NumberFormatException ex) {
            System.err.println("Invalid stage number: " + stageStr);
            System.exit(1);
        }
        File file = new File(fileName);
        if (!file.exists()) {
            System.err.println("File not found: " + fileName);
            System.exit(1);
        }
        // The timing covers generateDocument and all stylesheet stages; printing is excluded only
        // on the path for stages above zero.
        long start = System.currentTimeMillis();

        DocAll da = new DocAll(file.toURL());
        Document docall = da.generateDocument();

        List xslList = new LinkedList();
        // Stage zero or below prints the generated document untransformed and exits, so no
        // stylesheet is ever loaded.
        if (stageNumber <= 0) {
            System.out.println(
                DocAll.toXML(docall.getDocumentElement()));
            long span = (System.currentTimeMillis()-start);
            System.err.println("TIME: "+span);
            System.exit(0);
        }
        // Stages are cumulative and applied in this order: stage 2 runs anchors then links, and
        // any stage above 4 runs all four.
        if (stageNumber > 0) xslList.add("docall-anchors.xsl");   
        if (stageNumber > 1) xslList.add("docall-links.xsl");   
        if (stageNumber > 2) xslList.add("docall-navigate.xsl");
        if (stageNumber > 3) xslList.add("docall-toc.xsl");   
        TransformerPipeline pipe = new TransformerPipeline();
        
        for (Iterator it = xslList.iterator(); it.hasNext();) {
            String name = (String) it.next();            
            // Names resolve relative to this class's package on the classpath; null means the
            // stylesheet is absent.
            URL url = Debug.class.getResource(name);
            if (url == null) throw new PostProcessingException(
                "Could not access resource ["+name+"]");
            Transformer trans;
            try {
                trans = transFactory.newTransformer(
                    new StreamSource(url.openStream()));
            } catch (IOException ex) {
                throw new PostProcessingException(
                    "Could not access resource ["+name+"]", ex);
            } catch (TransformerConfigurationException ex) {
                throw new PostProcessingException(
                    "Broken XSL for ["+name+"]", ex);
            }
            pipe.addTransformer(trans, name);
        }
        Source in = new DOMSource(docall);
        // With no node given, the transformer builds a new Document, which is why the cast below
        // holds.
        DOMResult out = new DOMResult();
        pipe.transform(in, out);  	
        Document output = (Document) out.getNode();    
        long span = (System.currentTimeMillis()-start);
        System.err.println("TIME: "+span);
        System.out.println(
            DocAll.toXML(output.getDocumentElement()));
    }
}
