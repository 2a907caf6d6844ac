<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders an SDF page (ef:agent): the result of the service run (ef:result) and each service as a form
     posting _uri=//agent/service with its options as inputs; the actions are never shown. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ef="http://www.raldanor.com/2000/RaldaNor" exclude-result-prefixes="ef">
  <xsl:import href="com.raldanor.error.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="_service"/>
  <xsl:param name="_uri"/>
  <xsl:param name="anti-csrftoken-a2z"/>

  <xsl:template match="/">
    <xsl:for-each select="ef:agent">
      <html><head><title><xsl:value-of select="ef:name"/></title></head>
        <body>
          <h1><xsl:value-of select="ef:name"/></h1>
          <xsl:apply-templates select="ef:result/ef:output | ef:result/ef:error | ef:result/ef:login"/>
          <xsl:apply-templates select=".//ef:service[not(ancestor::ef:result) and not(@hidden = 'true')
                                                     and (not($_service) or @id = $_service)]"/>
        </body></html>
    </xsl:for-each>
  </xsl:template>

  <xsl:template name="form">
    <xsl:param name="uri"/>
    <xsl:if test="$uri"><input type="hidden" name="_uri" value="{$uri}"/></xsl:if>
    <xsl:if test="$anti-csrftoken-a2z"><input type="hidden" name="anti-csrftoken-a2z" value="{$anti-csrftoken-a2z}"/></xsl:if>
  </xsl:template>

  <xsl:template match="ef:service">
    <form method="post" action="?">
      <xsl:if test=".//ef:option[@type = 'file' or @type = 'mfu']">
        <xsl:attribute name="enctype">multipart/form-data</xsl:attribute>
      </xsl:if>
      <h2><xsl:value-of select="ef:name"/></h2>
      <xsl:call-template name="form"><xsl:with-param name="uri" select="concat('//', ancestor::ef:agent[1]/@id, '/', @id)"/></xsl:call-template>
      <xsl:apply-templates select=".//ef:option[not(parent::ef:option)]"/>
      <input type="submit" value="Run"/>
    </form>
  </xsl:template>

  <xsl:template match="ef:option">
    <p><label><xsl:value-of select="@label"/><xsl:if test="not(@label)"><xsl:value-of select="@id"/></xsl:if>
      <xsl:text> </xsl:text>
      <xsl:choose>
        <xsl:when test="ef:option">
          <select name="{@id}">
            <xsl:for-each select="ef:option">
              <option value="{@id}"><xsl:if test="@selected = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                <xsl:value-of select="."/></option>
            </xsl:for-each>
          </select>
        </xsl:when>
        <xsl:when test="@type = 'boolean'"><input type="checkbox" name="{@id}" value="true"/></xsl:when>
        <xsl:when test="@type = 'file' or @type = 'mfu'"><input type="file" name="{@id}"/></xsl:when>
        <xsl:otherwise><input type="text" name="{@id}" value="{normalize-space(text())}"/></xsl:otherwise>
      </xsl:choose>
    </label></p>
  </xsl:template>

  <xsl:template match="ef:login">
    <form method="post" action="?">
      <h2><xsl:value-of select="@title"/></h2>
      <xsl:apply-templates select="ef:error-group/ef:error"/>
      <xsl:call-template name="form"><xsl:with-param name="uri" select="$_uri"/></xsl:call-template>
      <xsl:if test="$_service"><input type="hidden" name="_service" value="{$_service}"/></xsl:if>
      <xsl:for-each select="ef:signature">
        <p><label><xsl:value-of select="@label"/><xsl:text> </xsl:text><input name="{@id}"><xsl:copy-of select="@type"/></input></label></p>
      </xsl:for-each>
      <input type="submit" value="Log in"/>
    </form>
  </xsl:template>

  <xsl:template match="ef:output">
    <div class="ef-output"><xsl:apply-templates mode="output"/></div>
  </xsl:template>

  <!-- the output's own ef: tags as plain blocks, anything else (HTML) as it is -->
  <xsl:template match="ef:*" mode="output">
    <div class="ef-{local-name()}"><xsl:apply-templates mode="output"/></div>
  </xsl:template>
  <xsl:template match="*" mode="output"><xsl:copy-of select="."/></xsl:template>
</xsl:stylesheet>
