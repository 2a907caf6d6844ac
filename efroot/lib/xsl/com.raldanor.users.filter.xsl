<?xml version="1.0" encoding="UTF-8"?>
<!-- The users table of com.ef.system.ListUsersData: the users of the list written by
     //com.raldanor.system/store.users.cache.file whose name contains the search text (attribute "search"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/users">
    <table class="users">
      <xsl:for-each select="user[contains(@name, /users/@search)]">
        <tr><td><xsl:value-of select="@name"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
