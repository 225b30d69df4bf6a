/*
 * Checks the HTML website step end to end. Each test builds a small site of .docme, .dsh and .dax
 * files in a temporary folder and either merges it with DocAll and hands the result to DocAllHtml,
 * or runs a command-line entry point in a child JVM and checks its exit code and output. The
 * assertions read the written pages as UTF-8 text and look for titles, numbered headings, prev and
 * next links, anchors that work across pages, and error pages.
 */
package com.galremex.docall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocAllHtmlTest {

  /**
   * Each test gets a fresh folder, so pages and build directories never carry over from one test
   * to the next.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  @Test
  public void writesOnePagePerDocIntoTheDefaultBuildDir() throws Exception {
    File dax = TestSites.site(tmp.getRoot());
    // A null build directory sends the pages to a folder named build beside the .dax file, as the
    // next line checks.
    new DocAllHtml(TestSites.generate(dax), null, dax.toURL()).generateWebsite();
    File build = new File(tmp.getRoot(), "build");
    String[] pages = build.list();
    // File.list gives no fixed order, so the names are sorted before comparing; the list holds one
    // page per doc, three included, plus the full table of contents.
    Arrays.sort(pages);
    assertEquals("[full-toc.html, one.html, three.html, top.html, two.html]", Arrays.asList(pages).toString());

    String one = read(new File(build, "one.html"));
    assertTrue(one, one.contains("<title>One</title>"));
    // The id is matched loosely because anchors are generated; only the number 1.1. from the
    // merged numbering is fixed.
    assertTrue(one, one.matches("(?s).*<h2 id=\"[^\"]+\">1.1. Part</h2>.*"));
    assertTrue(one, one.contains("href=\"top.html\" rel=\"prev\">Top</a>"));
    assertTrue(one, one.contains("href=\"two.html\" rel=\"next\">Two</a>"));

    // The Fig reference in two.html must point into one.html, and the captured fragment must be an
    // id present there, so the link resolves across pages.
    Matcher link = Pattern.compile("href=\"one.html#([^\"]+)\">Fig<").matcher(read(new File(build, "two.html")));
    assertTrue(link.find());
    assertTrue(one.contains("id=\"" + link.group(1) + "\""));

    String three = read(new File(build, "three.html"));
    // three has no source file, yet it still gets a page that shows the exception text in a pre
    // block.
    assertTrue(three, three.contains("<pre>DocAllException: Could not load the source file for [three]"));
  }

  @Test
  public void pageInAFolderLinksFromTheBuildRootAndASampleDocWritesNoPage() throws Exception {
    File dir = tmp.getRoot();
    TestSites.write(dir, "home.docme", "<docme><section title='Home'/></docme>");
    TestSites.write(dir, "sub/start.docme", "<docme><section title='Start'/></docme>");
    // The doc element inside the xml: block is only sample text, so home.html must still hold the
    // real Home page.
    TestSites.write(dir, "sub/next.dsh", "Next\nxml:\n<doc ref='home'/>\n:xml\n");
    File dax = TestSites.write(dir, "site.dax",
                               "<docall><doc ref='home'><doc ref='sub/start'><doc ref='next'/></doc></doc></docall>");
    new DocAllHtml(TestSites.generate(dax), "out", dax.toURL()).generateWebsite();
    File out = new File(dir, "out");
    String start = read(new File(out, "sub/start.html"));
    // A page one folder deep gets a base of ../, so its links, such as next.html, resolve from the
    // build root.
    assertTrue(start, start.contains("<base href=\"../\">"));
    assertTrue(start, start.contains("href=\"next.html\" rel=\"next\""));
    assertTrue(new File(out, "next.html").exists());
    String home = read(new File(out, "home.html"));
    assertTrue(home, home.contains("<title>Home</title>"));
  }

  /** Runs a program in a child JVM, as it calls System.exit, and returns its exit code. */
  int run(File out, File err, String... args) throws Exception {
    // The first three slots hold the java binary, -cp and the class path; the program's arguments
    // follow them.
    String[] command = new String[args.length + 3];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    System.arraycopy(args, 0, command, 3, args.length);
    // waitFor blocks until the child ends and returns its exit code; standard output and error go
    // to files that the test reads afterwards.
    return new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
  }

  @Test
  public void debugHtmlPrintsAPageOfADebugDocument() throws Exception {
    File dax = TestSites.site(tmp.getRoot());
    File stage4 = new File(tmp.getRoot(), "stage4.xml");
    File page = new File(tmp.getRoot(), "page.html");
    File err = new File(tmp.getRoot(), "err.txt");
    // The first run's standard output becomes stage4.xml, which DebugHTML then reads back to
    // render the page of doc one.
    assertEquals(0, run(stage4, err, "com.galremex.docall.Debug", dax.getPath(), "4"));
    assertEquals(0, run(page, err, "com.galremex.docall.DebugHTML", stage4.getPath(), "one"));
    String html = read(page);
    assertTrue(html, html.contains("<title>One</title>"));
    assertTrue(html, html.contains(">1.1. Part</h2>"));
  }

  @Test
  public void unusableBuildDirIsReported() throws Exception {
    File dax = TestSites.site(tmp.getRoot());
    File out = new File(tmp.getRoot(), "out.txt");
    File err = new File(tmp.getRoot(), "err.txt");
    // The build directory lies under site.dax, which is a file, so it cannot be created; the
    // program must exit with 1 and report both the cause and a fatal error on standard error.
    assertEquals(1, run(out, err, "com.galremex.docall.DocAllHtml", "-b=" + dax.getPath() + "/build", dax.getPath()));
    String message = read(err);
    assertTrue(message, message.contains("Could not create directory"));
    assertTrue(message, message.contains("fatal DocAll error"));
  }
}
