/*
 * Writes hierarchical numbers into a "tempnumber" attribute on the section elements of a DOM
 * document. attachNumbers numbers each doc child of the root's first doc as 1., 2., and so on, and
 * visitDoc gives a doc's top section the doc's own number, with nested sections numbered below it
 * by visitSection. Docs embedded in a doc are numbered after its top section's direct subsections.
 * getFirst throws SectionNumberException when a required child element is absent.
 */
package com.galremex.docall;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SectionNumberVisitor {
    public static final String SEPARATOR = ".";

    Document document;

    public void attachNumbers() 
    throws SectionNumberException
    {
	Element docall = document.getDocumentElement();
	Element topDoc = getFirst(docall, "doc");

	List cDocs = getChildsByName(topDoc, "doc");

	Iterator it = cDocs.iterator();
	Element el = null;
	int count = 1;
	while (it.hasNext()) {
	    el = (Element)it.next();

	    // Top-level docs get "1.", "2." and so on, in document order.
	    visitDoc(el, "", count);
	    count++;
	}
    }


    void visitDoc(Element el, String pref, int count)
    throws SectionNumberException
    {
	String secNumber = pref + count + SEPARATOR;

	Element content = getFirst(el, "content");
	Element docme = getFirst(content, "docme");
	
	int subsectionTotal = 0;
	try {
	    Element section = getFirst(docme, "section");
	    // The top section keeps the doc's number: in doc "2." its subsections become "2.1.",
	    // "2.2.", "2.3.".
	    subsectionTotal = visitSection(section, secNumber, 1, true);
	} catch (SectionNumberException ex) {
	    // no section; embedded docs are still numbered
	}

	List embedded = getChildsByName(el, "doc");
	Iterator it = embedded.iterator();
	int eCount = 1;
	while (it.hasNext()) {
	    Element subEl = (Element)it.next();
	    // Embedded docs continue after the subsections: with three subsections the first embedded
	    // doc is numbered "2.4.".
	    visitDoc(subEl, secNumber, subsectionTotal + eCount);
	    eCount++;
	}
    }


    /**
      Returns the number of direct subsections
     */
    int visitSection(Element el, String pref, int count, boolean isTop) 
    throws SectionNumberException
    {

	String secNumber = pref;
	if (!isTop) {
	    // Don't alter section number for top document
	    secNumber = secNumber + count + SEPARATOR;
	}

	el.setAttribute("tempnumber", secNumber);

	int subCount = 1;
	List subs = getChildsByName(el, "section");
	Iterator it = subs.iterator();
	while (it.hasNext()) {
	    Element subEl = (Element) it.next();
	    visitSection(subEl, secNumber, subCount, false);
	    subCount++;
	}

	// subCount starts at 1, so this is the number of direct subsections, 0 when there are none.
	return(subCount - 1);
    }
    
    List getChildsByName(Element e, String name) 
    {
	List ret = new LinkedList();
	if (name == null) return(ret);

	// Only direct element children are matched, not deeper descendants.
	NodeList kids = e.getChildNodes();
	for (int i = 0; i < kids.getLength(); i++) {
	    if (kids.item(i).getNodeType() == Node.ELEMENT_NODE
		&& (name.equals(((Element)kids.item(i)).getTagName()))) {
		ret.add(kids.item(i));
	    }
	}
	return(ret);
    }


    Element getFirst(Element el, String name)
    throws SectionNumberException
    {
	List l = getChildsByName(el, name);
	if (l.size() == 0) {
	    throw(new SectionNumberException("Couldn't find any '" + name + "' Elements."));
	}

	return((Element) l.get(0));
    }


    public SectionNumberVisitor(Document doc) {
	document = doc;
    }
}
