<?xml version="1.0"?>
<!-- Post-processing stage 3: gives each doc a `navigate' element, its first
     child, with links to the previous and the next doc in reading order
     (document order of all docs), to its parent doc and to the full table
     of contents.  Each link is labelled with its target's top section
     title and says in `rel' which it is; a link with no target is left out. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- XML shown as source text is copied as it is -->
  <xsl:template match="print-color-xml|preprint-color-xml">
    <xsl:copy-of select="."/>
  </xsl:template>

  <xsl:template match="doc[@tempid]">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <navigate>
        <xsl:apply-templates mode="navigate" select="(ancestor::doc | preceding::doc[@tempid])[last()]">
          <xsl:with-param name="rel" select="'prev'"/>
        </xsl:apply-templates>
        <xsl:apply-templates mode="navigate" select="parent::doc">
          <xsl:with-param name="rel" select="'up'"/>
        </xsl:apply-templates>
        <xsl:apply-templates mode="navigate" select="(descendant::doc[@tempid] | following::doc[@tempid])[1]">
          <xsl:with-param name="rel" select="'next'"/>
        </xsl:apply-templates>
        <a rel="contents" href="full-toc.html">Contents</a>
      </navigate>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="doc" mode="navigate">
    <xsl:param name="rel"/>
    <a rel="{$rel}" href="{@ref}.html"><xsl:value-of select="content/docme/section/@title"/></a>
  </xsl:template>

</xsl:stylesheet>
