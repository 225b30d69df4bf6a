/*
 * Checks that getString returns a text resource found beside the test class, with its line breaks
 * intact.
 */
package com.galremex.resource;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourceLoaderTest {

  @Test
  public void getStringKeepsLineBreaks() throws Exception {
    ResourceLoader loader = ResourceLoader.getResourceLoader(ResourceLoaderTest.class);
    assertEquals("alpha\nbeta\n", loader.getString("lines.txt"));
  }
}
