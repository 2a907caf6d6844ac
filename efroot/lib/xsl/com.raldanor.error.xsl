<?xml version="1.0" encoding="UTF-8"?>
<!-- The error layout: ErrorHandlerServlet's error pages (ef:system-error, the default of ef.error.layout),
     the error files ShowErrorFile shows (ef:error-xml, through error.layout.xsl) and any ef:error. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ef="http://www.raldanor.com/2000/RaldaNor" exclude-result-prefixes="ef">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html><head><title>EF Portal error</title></head>
      <body><xsl:apply-templates select="ef:system-error | ef:error-xml | ef:error"/></body></html>
  </xsl:template>

  <xsl:template match="ef:system-error">
    <h1>Error</h1>
    <p>Request: <xsl:value-of select="@request-uri"/></p>
    <xsl:apply-templates select="ef:error"/>
    <p><xsl:value-of select="ef:message"/></p>
  </xsl:template>

  <xsl:template match="ef:error">
    <div class="ef-error">
      <h2><xsl:value-of select="ef:title"/></h2>
      <p><xsl:value-of select="ef:message"/></p>
      <xsl:if test="ef:error-number"><p>Error number: <xsl:value-of select="ef:error-number"/></p></xsl:if>
    </div>
  </xsl:template>

  <xsl:template match="ef:error-xml">
    <h1>Error <xsl:value-of select="ef:service-information/ef:tid"/></h1>
    <p>Service <xsl:value-of select="ef:service-information/@uri"/> run by
      <xsl:value-of select="ef:service-information/ef:user"/> on <xsl:value-of select="ef:service-information/ef:date"/></p>
    <xsl:for-each select="ef:stdout | ef:stderr | ef:profile-err">
      <h2><xsl:value-of select="local-name()"/></h2><pre><xsl:value-of select="."/></pre>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
