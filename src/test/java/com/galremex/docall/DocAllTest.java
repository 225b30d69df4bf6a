/*
 * Checks how DocAll merges the docs named in a .dax file into one DOM: each doc's source inlined
 * under its doc element, sections numbered across nested docs, error content for docs that fail to
 * load, include elements replaced, and the output of the command line. Most tests write their
 * files into a temporary folder and query the result with XPath through TestSites.
 */
package com.galremex.docall;

import static com.galremex.docall.TestSites.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DocAllTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  File write(String name, String text) throws Exception {
    return TestSites.write(tmp.getRoot(), name, text);
  }

  @Test
  public void mergesAndNumbersDocs() throws Exception {
    Document doc = TestSites.generate(TestSites.site(tmp.getRoot()));
    // Each doc's loaded source sits under its content element, so the title is reached through
    // content/docme.
    assertEquals("Top", xpath(doc, "/docall/doc[@ref='top']/content/docme/section/@title"));
    assertEquals("Two", xpath(doc, "//doc[@ref='one']/doc[@ref='two']/content/docme/section/@title"));
    assertEquals("1.", xpath(doc, "//doc[@ref='one']/content/docme/section/@tempnumber"));
    assertEquals("1.1.", xpath(doc, "//section[@title='Part']/@tempnumber"));
    // one holds Part and item as 1.1. and 1.2., so two, nested inside one, continues the count as
    // 1.3., and its Refs section becomes 1.3.1.
    assertEquals("1.3.", xpath(doc, "//doc[@ref='two']/content/docme/section/@tempnumber"));
    assertEquals("1.3.1.", xpath(doc, "//section[@title='Refs']/@tempnumber"));
  }

  @Test
  public void missingDocumentGetsErrorPage() throws Exception {
    Document doc = TestSites.generate(TestSites.site(tmp.getRoot()));
    // three has no source file; with error docs on by default, its content holds a
    // docall-exception element that names it.
    String message = xpath(doc, "//doc[@ref='three']/content/docme//docall-exception");
    assertTrue(message, message.contains("Could not load the source file for [three]"));
  }

  @Test
  public void brokenDocmeDoesNotBreakTheDocsAfterIt() throws Exception {
    // The p element is never closed, so the file is not well-formed XML.
    String broken = "<docme><section title='B'><p>x</section></docme>";
    write("broken.docme", broken);
    write("guide.docme", "<docme><section title='Top guide'/></docme>");
    // The same broken file and a different guide exist in sub, so a doc nested under sub/index
    // resolves its refs in sub, as the Sub guide check shows.
    write("sub/broken.docme", broken);
    write("sub/guide.docme", "<docme><section title='Sub guide'/></docme>");
    write("sub/index.docme", "<docme><section title='Index'/></docme>");

    File topDax = write("top.dax", "<docall><doc ref='broken'/><doc ref='guide'/></docall>");
    Document top = TestSites.generate(topDax);
    String message = xpath(top, "//doc[@ref='broken']//docall-exception");
    // The message gives the ref and the line of the parse failure.
    assertTrue(message, message.contains("[broken, line 1]"));
    assertEquals("Top guide", xpath(top, "//doc[@ref='guide']//section/@title"));
    DocAll noErrorDocs = new DocAll(topDax.toURL());
    // With error docs off, the broken doc must be left out without dropping the guide that follows
    // it.
    noErrorDocs.setUseErrorDocs(false);
    assertEquals("Top guide", xpath(noErrorDocs.generateDocument(), "/docall/doc[@ref='guide']//section/@title"));

    File nested = write("nested.dax", "<docall><doc ref='sub/index'><doc ref='broken'/><doc ref='guide'/></doc></docall>");
    Document doc = TestSites.generate(nested);
    assertEquals("Sub guide", xpath(doc, "//doc[@ref='guide']//section/@title"));

    noErrorDocs = new DocAll(nested.toURL());
    noErrorDocs.setUseErrorDocs(false);
    doc = noErrorDocs.generateDocument();
    // No doc element for broken remains at all, yet its sibling guide is still loaded from sub.
    assertEquals("0", xpath(doc, "count(//doc[@ref='broken'])"));
    assertEquals("Sub guide", xpath(doc, "//doc[@ref='guide']//section/@title"));
  }

  @Test
  public void replacesEveryInclude() throws Exception {
    write("a.docme", "<docme><section title='A'/></docme>");
    write("b.docme", "<docme><section title='B'/></docme>");
    write("c.docme", "<docme><section title='C'/></docme>");
    write("inc-b.xml", "<doc ref='b'/>");
    write("inc-c.xml", "<doc ref='c'/>");
    Document doc = TestSites.generate(write("site.dax", "<docall><doc ref='a'>"
        + "<docall-include href='inc-b.xml'/><docall-include href='inc-c.xml'/></doc></docall>"));
    // No include element survives, so the second include in the same parent is replaced as well as
    // the first.
    assertEquals("0", xpath(doc, "count(//docall-include)"));
    assertEquals("C", xpath(doc, "//doc[@ref='c']//section/@title"));
    assertEquals("2.", xpath(doc, "//doc[@ref='c']//section/@tempnumber"));
  }

  @Test
  public void mainPrintsTheDocumentAndNobadLeavesOutFailingDocs() throws Exception {
    File dax = TestSites.site(tmp.getRoot());
    // -nobad leaves failing docs out; the printed document is parsed back with loadDOM, and three,
    // which has no file, must be absent while top and one remain.
    String out = TestSites.capture(() -> DocAll.main(new String[] {"-nobad", dax.getPath()}))[0];
    Document doc = DocAll.loadDOM(new InputSource(new StringReader(out)));
    assertEquals("Top", xpath(doc, "/docall/doc[@ref='top']/content/docme/section/@title"));
    assertEquals("One", xpath(doc, "//doc[@ref='one']/content/docme/section/@title"));
    assertEquals("0", xpath(doc, "count(//doc[@ref='three'])"));
  }
}
