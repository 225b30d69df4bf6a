/*
 * Loads an XML file given on the command line into a DOM and runs it through two HTML stylesheets,
 * then prints the resulting document as XML. The constructor does all the work, so main only
 * creates an instance. The page stylesheet is registered before the elements stylesheet, and only
 * the page stage gets the target document name as its targetdoc parameter.
 */
package com.galremex.docall;

import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DebugHTML {
    
    static TransformerFactory transFactory = TransformerFactory.newInstance();

    public static void main(String[] args) throws Exception {
        new DebugHTML(args);
    }
    
    /**
     * A new factory is made on each call, and both features are set before newDocumentBuilder so
     * the builder picks them up; a parser that does not support a feature makes setFeature throw
     * ParserConfigurationException.
     */
    static Document loadDOM(InputSource insource) 
        throws IOException, ParserConfigurationException, SAXException
    {
        Document dom = null; 
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the input file
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        dom = docBuilder.parse(insource);
        return dom;
    }

    public DebugHTML(String[] args) throws Exception {
        Document xmlDoc = null;
        String fileName = "";
        String targetDoc = "";
        
        // Both arguments are required and any extra ones are ignored.
        if (args.length < 2) {
            System.err.println(
                "Usage: DebugHTML <xmlfile> <docname>");
            System.exit(1);
        } else {
            fileName = args[0];
            targetDoc = args[1];
        }
        // Any load failure, such as a missing file or malformed XML, prints the stack trace and
        // exits with status 1.
        try {
            xmlDoc = loadDOM(new InputSource(new FileInputStream(fileName)));
        } catch (Exception ex) {
            System.err.println("Couldn't load XML document ["+fileName+"]: "+ex.getMessage());
            ex.printStackTrace();
            System.exit(1);
        }
        TransformerPipeline htmlPipe = new TransformerPipeline();
        
        Transformer pageTransformer = null;
        Transformer htmlTransformer = null;
        // A stylesheet resource that cannot be found or compiled surfaces as an exception here and
        // is rethrown as DocAllException.
        try { 
            pageTransformer = transFactory.newTransformer(
                new StreamSource(DebugHTML.class.getResource("docall-html-page.xsl").openStream()));
            htmlTransformer = transFactory.newTransformer(
                new StreamSource(DebugHTML.class.getResource("docall-html-elements.xsl").openStream()));
            htmlPipe.addTransformer(pageTransformer, "docall-html-page.xsl");
            htmlPipe.addTransformer(htmlTransformer, "docall-html-elements.xsl");
        } catch (Exception ex) {
            throw new DocAllException("Couldn't build pipeline", ex);
        }

        Element inputRoot = xmlDoc.getDocumentElement();
        // This is set after the pipeline is built but before transform, so it takes effect for
        // this run.
        pageTransformer.setParameter("targetdoc", targetDoc);
        Source in = new DOMSource(inputRoot);
        DOMResult out = new DOMResult();
        
        htmlPipe.transform(in, out);
        // A DOMResult made with no node gets a new Document from the transform, which is what
        // makes this cast hold.
        Document output = (Document) out.getNode();

        System.out.println(DocAll.toXML(output.getDocumentElement()));

    }
}
