<?xml version="1.0"?>
<!-- Post-processing stage 2: turns the reference elements (xref, figure-link,
     listing-link, xmltag-link, javadoc-link) into HTML links.  Pages are
     written as REF.html, so a target's page is the ref of its doc.  A
     reference whose target is not in the document stays as plain text and
     is reported with xsl:message.  Only docs with a tempid and elements
     with an anchor are targets, not the XML shown as source text. -->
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

  <!-- a link to the target element, labelled with the given text -->
  <xsl:template name="link">
    <xsl:param name="target"/>
    <xsl:param name="label"/>
    <a href="{$target/ancestor::doc[1]/@ref}.html#{$target/@anchor}">
      <xsl:value-of select="$label"/>
    </a>
  </xsl:template>

  <!-- the reference's own text, for a target that is not there -->
  <xsl:template name="missing">
    <xsl:param name="text"/>
    <xsl:message>DocAll: no target for <xsl:value-of select="name()"/> [<xsl:value-of select="$text"/>]</xsl:message>
    <xsl:value-of select="$text"/>
  </xsl:template>

  <xsl:template match="xref">
    <xsl:variable name="doc" select="(//doc[@tempid][@ref = current()/@doc])[1]"/>
    <xsl:variable name="section" select="($doc/content//section[@anchor][@title = current()/@section])[1]"/>
    <xsl:choose>
      <xsl:when test="$doc and not(@section)">
        <a href="{@doc}.html"><xsl:value-of select="$doc/content/docme/section/@title"/></a>
      </xsl:when>
      <xsl:when test="$section">
        <xsl:call-template name="link">
          <xsl:with-param name="target" select="$section"/>
          <xsl:with-param name="label" select="$section/@title"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="missing">
          <xsl:with-param name="text">
            <xsl:value-of select="@doc"/>
            <xsl:if test="@section">/<xsl:value-of select="@section"/></xsl:if>
          </xsl:with-param>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="figure-link">
    <xsl:variable name="figure" select="(//figure[@anchor][@src = current()/@src])[1]"/>
    <xsl:choose>
      <xsl:when test="$figure">
        <xsl:call-template name="link">
          <xsl:with-param name="target" select="$figure"/>
          <xsl:with-param name="label">
            <xsl:value-of select="$figure/@title"/>
            <xsl:if test="not($figure/@title)"><xsl:value-of select="@src"/></xsl:if>
          </xsl:with-param>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="missing">
          <xsl:with-param name="text" select="@src"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="listing-link">
    <xsl:variable name="listing" select="(//code-listing[@anchor][@title = current()/@title])[1]"/>
    <xsl:choose>
      <xsl:when test="$listing">
        <xsl:call-template name="link">
          <xsl:with-param name="target" select="$listing"/>
          <xsl:with-param name="label" select="@title"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="missing">
          <xsl:with-param name="text" select="@title"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="xmltag-link">
    <xsl:variable name="doc" select="(//doc[@tempid][@ref = current()/@doc])[1] | ancestor::doc[not(current()/@doc)][1]"/>
    <xsl:variable name="section" select="($doc/content//section[@anchor][@title = current()/@name])[1]"/>
    <xsl:choose>
      <xsl:when test="$section">
        <xsl:call-template name="link">
          <xsl:with-param name="target" select="$section"/>
          <xsl:with-param name="label" select="concat('&lt;', @name, '&gt;')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="missing">
          <xsl:with-param name="text" select="concat('&lt;', @name, '&gt;')"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="javadoc-link">
    <xsl:variable name="path" select="concat('api/', translate(@package, '.', '/'))"/>
    <xsl:choose>
      <xsl:when test="@class">
        <a>
          <xsl:attribute name="href">
            <xsl:value-of select="$path"/>
            <xsl:if test="@package">/</xsl:if>
            <xsl:value-of select="concat(@class, '.html')"/>
            <xsl:if test="@method">#<xsl:value-of select="@method"/></xsl:if>
          </xsl:attribute>
          <xsl:value-of select="normalize-space(.)"/>
          <xsl:if test="not(normalize-space(.))">
            <xsl:value-of select="@class"/>
            <xsl:if test="@method">.<xsl:value-of select="@method"/></xsl:if>
          </xsl:if>
        </a>
      </xsl:when>
      <xsl:otherwise>
        <a href="{$path}/package-summary.html"><xsl:value-of select="@package"/></a>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
