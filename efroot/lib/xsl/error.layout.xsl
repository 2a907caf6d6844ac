<?xml version="1.0" encoding="UTF-8"?>
<!-- The layout of the error files ShowErrorFile prints: the portal's error layout. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="com.raldanor.error.xsl"/>
</xsl:stylesheet>
