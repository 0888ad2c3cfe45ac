<?xml version="1.0"?>
<!-- A type description to a helper class that describes an object by its fields. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/type">
		<xsl:if test="@package">package <xsl:value-of select="@package"/>;&#10;&#10;</xsl:if>
		<xsl:text>public class </xsl:text><xsl:value-of select="@name"/>_helper&#10;{&#10;	public static String describe(<xsl:value-of select="@name"/> o)&#10;	{&#10;		return "<xsl:value-of select="@name"/>"<xsl:for-each select="field"> + " <xsl:value-of select="@name"/>=" + o.<xsl:value-of select="@name"/></xsl:for-each>;&#10;	}&#10;}&#10;</xsl:template>
</xsl:stylesheet>
