<?xml version="1.0"?>
<!-- Post-processing stage 4: adds the full table of contents as the last
     doc of the docall root (ref "full-toc", tempid "FULLTOC"), so that it
     is written as full-toc.html like any doc.  It lists every doc, with
     its sections and the docs nested in it under it, in document order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/docall">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <doc ref="full-toc" tempid="FULLTOC">
        <content>
          <docme>
            <section title="Contents">
              <ul>
                <xsl:apply-templates mode="toc" select="doc"/>
              </ul>
            </section>
          </docme>
        </content>
      </doc>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="doc" mode="toc">
    <xsl:variable name="top" select="content/docme/section"/>
    <li>
      <a href="{@ref}.html">
        <xsl:value-of select="normalize-space(concat($top/@tempnumber, ' ', $top/@title))"/>
      </a>
      <xsl:if test="$top/section | doc">
        <ul>
          <xsl:apply-templates mode="toc" select="$top/section | doc"/>
        </ul>
      </xsl:if>
    </li>
  </xsl:template>

  <xsl:template match="section" mode="toc">
    <li>
      <a href="{ancestor::doc[1]/@ref}.html#{@anchor}">
        <xsl:value-of select="concat(@tempnumber, ' ', @title)"/>
      </a>
      <xsl:if test="section">
        <ul>
          <xsl:apply-templates mode="toc" select="section"/>
        </ul>
      </xsl:if>
    </li>
  </xsl:template>

</xsl:stylesheet>
