<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:hl7="urn:hl7-org:v3">
  <xsl:param name="label" select="'none'"/>
  <xsl:template match="/">
    <transformed label="{$label}" code="{//hl7:documentationOf/hl7:serviceEvent/hl7:code/@code}"/>
  </xsl:template>
</xsl:stylesheet>
