<?xml version="1.0"?>
<!-- HTML stage 1: writes the page of one doc, the doc whose tempid, or else
     whose ref, equals the `targetdoc' parameter: its navigation and its own
     content, not the docs nested in it.  The output stays XML for the
     element sheet that follows. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml"/>

  <xsl:param name="targetdoc"/>

  <xsl:template match="/">
    <xsl:variable name="byid" select="(//doc[@tempid = $targetdoc])[1]"/>
    <xsl:variable name="doc" select="$byid | (//doc[@tempid][@ref = $targetdoc])[not($byid)][1]"/>
    <xsl:if test="not($doc)">
      <xsl:message>DocAll: no doc [<xsl:value-of select="$targetdoc"/>]</xsl:message>
    </xsl:if>
    <html>
      <head>
        <!-- links are written from the build root; a page in a folder gets a base back to it -->
        <xsl:if test="contains($doc/@ref, '/')">
          <base>
            <xsl:attribute name="href">
              <xsl:call-template name="up">
                <xsl:with-param name="ref" select="$doc/@ref"/>
              </xsl:call-template>
            </xsl:attribute>
          </base>
        </xsl:if>
        <title><xsl:value-of select="$doc/content/docme/section/@title"/></title>
      </head>
      <body>
        <xsl:copy-of select="$doc/navigate"/>
        <xsl:copy-of select="$doc/content"/>
      </body>
    </html>
  </xsl:template>

  <!-- "../" for each folder in the ref -->
  <xsl:template name="up">
    <xsl:param name="ref"/>
    <xsl:if test="contains($ref, '/')">
      <xsl:text>../</xsl:text>
      <xsl:call-template name="up">
        <xsl:with-param name="ref" select="substring-after($ref, '/')"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
