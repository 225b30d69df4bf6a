/*
 * Checks the post-processing stages of DocAllHtml on the shared test site, and the
 * TransformerPipeline that chains stylesheet stages. The first test runs postProcessDocAll with
 * standard error captured and inspects expandedDoc with XPath for anchors, resolved links,
 * navigation and the appended table of contents. The second pushes a large input through two
 * copies of the anchors stylesheet, then checks how both stages end when the last one cannot open
 * its output.
 */
package com.galremex.docall;

import static com.galremex.docall.TestSites.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collections;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class PostProcessingTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void stagesAddAnchorsLinksNavigationAndToc() throws Exception {
    DocAllHtml html = new DocAllHtml(TestSites.generate(TestSites.site(tmp.getRoot())), tmp.getRoot().getPath());
    String err = TestSites.capture(() -> {
      try {
        html.postProcessDocAll();
      } catch (PostProcessingException ex) {
        // The Runnable given to capture cannot throw a checked exception, so it is wrapped.
        throw new RuntimeException(ex);
      }
    })[1];
    Document doc = html.expandedDoc;

    // anchors
    assertEquals("0", xpath(doc, "count(//doc[@ref!='full-toc']/content//section[not(@anchor)] | //figure[not(@anchor)])"));
    // Anchors are unique: no element repeats an anchor that appears earlier in document order.
    assertEquals("0", xpath(doc, "count(//*[@anchor = preceding::*/@anchor])"));

    // links
    String part = xpath(doc, "//section[@title='Part']/@anchor");
    // A link into another doc takes the form page.html#anchor, with the page named after the doc
    // that holds the target.
    assertEquals("one.html#" + part, xpath(doc, "//doc[@ref='top']//a[.='Part']/@href"));
    assertEquals("one.html#" + xpath(doc, "//figure/@anchor"), xpath(doc, "//doc[@ref='two']//a[.='Fig']/@href"));
    assertEquals("one.html#" + xpath(doc, "//code-listing/@anchor"), xpath(doc, "//doc[@ref='two']//a[.='L']/@href"));
    assertEquals("one.html#" + xpath(doc, "//section[@title='item']/@anchor"),
                 xpath(doc, "//doc[@ref='two']//a[.='<item>']/@href"));
    // Javadoc links point into api/, with the package as folders and the method as the fragment; a
    // package link goes to package-summary.html.
    assertEquals("api/a/b/C.html#m", xpath(doc, "//a[.='C.m']/@href"));
    assertEquals("api/a/b/package-summary.html", xpath(doc, "//a[.='a.b']/@href"));
    assertEquals("0", xpath(doc, "count(//xref | //figure-link | //listing-link | //xmltag-link | //javadoc-link)"));
    // An xref with no target is reduced to its text and reported on standard error rather than
    // failing the run.
    assertEquals("true", xpath(doc, "contains(//doc[@ref='top']//p, 'nowhere')"));
    assertTrue(err, err.contains("no target for xref [nowhere]"));

    // navigation of the middle doc
    String nav = "//doc[@ref='one']/navigate/a";
    // one sits under top and before two, so prev and up both lead to top and next to two, while
    // top, the first doc, gets neither prev nor up.
    assertEquals("top.html", xpath(doc, nav + "[@rel='prev']/@href"));
    assertEquals("Top", xpath(doc, nav + "[@rel='up']"));
    assertEquals("two.html", xpath(doc, nav + "[@rel='next']/@href"));
    assertEquals(DocAllHtml.FULLTOC_NAME, xpath(doc, nav + "[@rel='contents']/@href"));
    assertEquals("0", xpath(doc, "count(//doc[@ref='top']/navigate/a[@rel='prev' or @rel='up'])"));

    // table of contents
    String toc = "/docall/doc[last()][@ref='full-toc'][@tempid='" + DocAllHtml.FULLTOC_TARGET + "']";
    assertEquals("Contents", xpath(doc, toc + "/content/docme/section/@title"));
    // Four entries link to whole pages, matching the four docs of the site; section entries carry
    // a fragment.
    assertEquals("4", xpath(doc, "count(" + toc + "//a[not(contains(@href, '#'))])"));
    assertEquals("one.html#" + part, xpath(doc, toc + "//a[.='1.1. Part']/@href"));
  }

  @Test
  public void pipelineWritesToAWriterAndEndsItsStagesWhenTheLastOneFails() throws Exception {
    URL sheet = DocAllHtml.class.getResource(DocAllHtml.ANCHORS_SHEET);
    TransformerPipeline pipe = new TransformerPipeline();
    pipe.addStylesheet(sheet, "first");
    pipe.addStylesheet(sheet, "last");
    // The same stylesheet is used for both stages, so the output keeps the input's paragraphs; 500
    // copies give the stages a sizeable stream to pass along.
    String big = "<docall>" + String.join("", Collections.nCopies(500, "<p>text</p>")) + "</docall>";

    StringWriter out = new StringWriter();
    pipe.transform(new StreamSource(new StringReader(big)), new StreamResult(out));
    // Checking the end proves that the whole stream came through both stages.
    assertTrue(out.toString(), out.toString().endsWith("<p>text</p></docall>"));

    // The last stage cannot open its file, so it reads none of the first stage's output.
    try {
      pipe.transform(new StreamSource(new StringReader(big)), new StreamResult(new File(tmp.getRoot(), "no/out.xml")));
      fail("no failure reported");
    } catch (PipelineException ex) {
      // The failure names the stage by the label given to addStylesheet.
      assertTrue(ex.getMessage(), ex.getMessage().contains("[last]"));
    }
    // The first stage ends only when it fails on the closed pipe.
    for (int i = 0; i < 50 && pipe.workerExceptions.size() < 2; i++) {
      Thread.sleep(100);
    }
    assertEquals("the first stage still waits on the pipe", 2, pipe.workerExceptions.size());
  }
}
