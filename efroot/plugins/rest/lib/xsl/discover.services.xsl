<?xml version="1.0" encoding="UTF-8"?>
<!-- The services of an SDF as the REST API describes them: the SDF without its action scripts,
     and without its hidden services unless keep_hidden_services is true. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ef="http://www.raldanor.com/2000/RaldaNor">
  <xsl:param name="keep_hidden_services" select="'false'"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="ef:service">
    <xsl:if test="not(@hidden = 'true') or $keep_hidden_services = 'true'">
      <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:if>
  </xsl:template>

  <xsl:template match="ef:action/text()"/>
</xsl:stylesheet>
