<?xml version="1.0"?>
<!-- HTML stage 2: turns the docall elements of a page into HTML and copies
     every other element as it is. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" indent="no"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="docme|content">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="navigate">
    <p class="navigate">
      <xsl:for-each select="a">
        <xsl:value-of select="@rel"/>: <xsl:copy-of select="."/>
        <xsl:text> </xsl:text>
      </xsl:for-each>
    </p>
  </xsl:template>

  <xsl:template match="section">
    <!-- h1 to h6 by nesting depth; deeper sections stay at h6 -->
    <xsl:variable name="depth" select="count(ancestor::section) + 1"/>
    <xsl:element name="h{$depth - ($depth > 6) * ($depth - 6)}">
      <xsl:if test="@anchor">
        <xsl:attribute name="id"><xsl:value-of select="@anchor"/></xsl:attribute>
      </xsl:if>
      <xsl:value-of select="normalize-space(concat(@tempnumber, ' ', @title))"/>
    </xsl:element>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="code-listing">
    <div id="{@anchor}">
      <p><b><xsl:value-of select="@title"/></b></p>
      <pre><xsl:apply-templates/></pre>
    </div>
  </xsl:template>

  <xsl:template match="print-color-xml">
    <div style="font-family: monospace">
      <xsl:apply-templates mode="source"/>
    </div>
  </xsl:template>

  <xsl:template match="preprint-color-xml">
    <pre><xsl:apply-templates mode="source"/></pre>
  </xsl:template>

  <xsl:template match="embed-image">
    <img src="{@src}" alt="{@src}"/>
  </xsl:template>

  <xsl:template match="figure">
    <div id="{@anchor}">
      <img src="{@src}" alt="{@title}"/>
      <p><i><xsl:value-of select="@title"/></i></p>
    </div>
  </xsl:template>

  <xsl:template match="docall-exception">
    <pre><xsl:value-of select="."/></pre>
  </xsl:template>

  <!-- XML shown as source text: tags, attributes and values in colours -->
  <xsl:template match="*" mode="source">
    <span style="color: navy">&lt;<xsl:value-of select="name()"/></span>
    <xsl:for-each select="@*">
      <xsl:text> </xsl:text>
      <span style="color: purple"><xsl:value-of select="name()"/></span>=<span style="color: green">"<xsl:value-of select="."/>"</span>
    </xsl:for-each>
    <xsl:choose>
      <xsl:when test="node()">
        <span style="color: navy">&gt;</span>
        <xsl:apply-templates mode="source"/>
        <span style="color: navy">&lt;/<xsl:value-of select="name()"/>&gt;</span>
      </xsl:when>
      <xsl:otherwise>
        <span style="color: navy">/&gt;</span>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="br" mode="source">
    <br/>
  </xsl:template>

</xsl:stylesheet>
