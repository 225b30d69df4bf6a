/*
 * Checks DshConverter, which turns plain-text .dsh markup into docme XML: the first line becomes
 * the top section title, lines starting with slashes open nested sections, dash lines become list
 * items, bracketed tags become link elements, and named blocks keep their text. Converted text is
 * parsed with DocAll.loadDOM and inspected through the DOM.
 */
package com.galremex.docall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DshConverterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  Document convert(String dsh) throws Exception {
    File file = TestSites.write(tmp.getRoot(), "doc.dsh", dsh);
    // getReader supplies the converted XML, which loadDOM parses into a Document.
    return DocAll.loadDOM(new InputSource(new DshConverter(file.toURL()).getReader()));
  }

  Element first(Document doc, String tag) {
    return (Element) doc.getElementsByTagName(tag).item(0);
  }

  @Test
  public void convertsTitleSectionListAndXref() throws Exception {
    // The apostrophes in both titles check that quotes survive into the title attributes, and
    // [xref:guide/Setup] splits at the slash into doc and section.
    Document doc = convert("My Title's\n/Bob's Intro\n- one\n- two\n\nSee [xref:guide/Setup].\n");
    Element top = (Element) doc.getDocumentElement().getElementsByTagName("section").item(0);
    assertEquals("My Title's", top.getAttribute("title"));
    Element intro = (Element) top.getElementsByTagName("section").item(0);
    assertEquals("Bob's Intro", intro.getAttribute("title"));
    assertEquals(2, intro.getElementsByTagName("li").getLength());
    Element xref = first(doc, "xref");
    assertEquals("guide", xref.getAttribute("doc"));
    assertEquals("Setup", xref.getAttribute("section"));
  }

  @Test
  public void nestsSectionsAndKeepsBlocks() throws Exception {
    Document doc = convert("T\n/A\n//A1\n/B\nlisting:Run\nrun it\n-v\n:listing\n"
                           + "xml:\n<a/>\n- <b/>\n:xml\nblock:\n/not a section\n- not an item\n:block\n");
    // Item 0 is the top section T, so item 1 is A; A1, with two slashes, nests under A, and four
    // sections in all (T, A, A1, B) show that the slash line inside block: made none.
    Element a = (Element) doc.getElementsByTagName("section").item(1);
    assertEquals("A", a.getAttribute("title"));
    assertEquals("A1", ((Element) a.getElementsByTagName("section").item(0)).getAttribute("title"));
    assertEquals(4, doc.getElementsByTagName("section").getLength());
    assertEquals("Run", first(doc, "code-listing").getAttribute("title"));
    assertTrue(first(doc, "code-listing").getTextContent().contains("run it\n-v"));
    // Each of the two lines in the xml: block gets a br, and its dash line stays text, since no ul
    // appears anywhere.
    assertEquals(2, first(doc, "print-color-xml").getElementsByTagName("br").getLength());
    assertTrue(first(doc, "div").getTextContent().contains("/not a section\n- not an item"));
    assertEquals(0, doc.getElementsByTagName("ul").getLength());
  }

  @Test
  public void replacesTags() throws Exception {
    // The file is never written; these calls are checked on strings only.
    DshConverter conv = new DshConverter(new File("x.dsh").toURL());
    assertEquals("<javadoc-link package='java.util' class='List' method='size'>List.size </javadoc-link>",
                 conv.processTag("javadoc:java.util.List#size"));
    assertEquals("<xmltag-link name='item' doc='other'/>", conv.processTag("xml:other/item"));
    assertEquals("<figure src='a.png' title='A'/>", conv.processTag("figure:a.png:A"));
    // [slash] becomes a slash, while a lone [ that starts no known tag is left as it is.
    assertEquals("a/b [c", conv.doReplacement("a[slash]b [c"));
    // An unknown tag name comes back unchanged.
    assertEquals("unknown:x", conv.processTag("unknown:x"));
  }

  @Test
  public void debugOptionPrintsDebugLines() throws Exception {
    File file = TestSites.write(tmp.getRoot(), "doc.dsh", "Title\n");
    try {
      String err = TestSites.capture(() -> DshConverter.main(new String[] {"-d", file.getPath()}))[1];
      assertTrue(err, err.contains("DshConverter: IN=Title"));
    } finally {
      // helper is static, so its debug flag is switched off again even if the assertion fails,
      // keeping later tests quiet.
      DshConverter.helper.setDebug(false);
    }
  }
}
