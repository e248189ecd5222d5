<?xml version="1.0" encoding="UTF-8"?>
<!-- XML to XSL-FO for XdsRetrieveXmlToPdf: any XML document as an A4 page, one block per element (name: text). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="10pt">
          <xsl:apply-templates select="*"/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
  <xsl:template match="*">
    <fo:block margin-left="{count(ancestor::*) * 0.5}cm" space-before="2pt">
      <fo:inline font-weight="bold"><xsl:value-of select="local-name()"/></fo:inline>
      <xsl:for-each select="@*"> <xsl:value-of select="concat(' ', local-name(), '=', .)"/></xsl:for-each>
      <xsl:if test="normalize-space(text())">: <xsl:value-of select="normalize-space(text())"/></xsl:if>
      <xsl:apply-templates select="*"/>
    </fo:block>
  </xsl:template>
</xsl:stylesheet>
