package com.galremex.docall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Writes small DocAll sites into a folder for the tests.
 */
class TestSites {

  static File write(File dir, String name, String text) throws IOException {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
    return file;
  }

  /**
   * A site of four docs: top, one with two nested in it, and three, which
   * is missing. top and two hold each kind of reference.
   */
  static File site(File dir) throws IOException {
    write(dir, "top.docme", "<docme><section title='Top'><p>"
          + "<xref doc='one' section='Part'/> <xref doc='nowhere'/></p></section></docme>");
    write(dir, "one.docme", "<docme><section title='One'><section title='Part'>"
          + "<figure src='f.png' title='Fig'/><code-listing title='L'>x</code-listing>"
          + "</section><section title='item'/></section></docme>");
    write(dir, "two.dsh", "Two\n/Refs\n[figref:f.png] [listingref:L] [xml:one/item]"
          + " [javadoc:a.b.C#m] [javadoc-package:a.b]\n");
    return write(dir, "site.dax", "<docall><doc ref='top'><doc ref='one'><doc ref='two'/></doc>"
                 + "<doc ref='three'/></doc></docall>");
  }

  /** Runs a program's main with its standard output and error captured: {out, err}. */
  static String[] capture(Runnable main) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(outBytes, true));
      System.setErr(new PrintStream(errBytes, true));
      main.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return new String[] {outBytes.toString(), errBytes.toString()};
  }

  static String xpath(Document doc, String expr) throws Exception {
    return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
  }

  static Document generate(File dax) throws Exception {
    return new DocAll(dax.toURL()).generateDocument();
  }
}
