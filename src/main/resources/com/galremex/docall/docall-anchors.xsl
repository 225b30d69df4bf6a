<?xml version="1.0"?>
<!-- Post-processing stage 1: gives every section, figure and code-listing
     an anchor name, unique in the document, in its `anchor' attribute. -->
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

  <xsl:template match="section|figure|code-listing">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:attribute name="anchor"><xsl:value-of select="generate-id()"/></xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
