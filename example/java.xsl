<?xml version="1.0"?>
<!-- A type description to a Java class, or an interface of getters where interface="true". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/type">
		<xsl:if test="@package">package <xsl:value-of select="@package"/>;&#10;&#10;</xsl:if>
		<xsl:choose>
			<xsl:when test="@interface='true'">public interface <xsl:value-of select="@name"/>&#10;{&#10;<xsl:for-each select="field"><xsl:text>	</xsl:text><xsl:value-of select="concat(@type, ' ', @name)"/>();&#10;</xsl:for-each>}&#10;</xsl:when>
			<xsl:otherwise>public class <xsl:value-of select="@name"/>&#10;{&#10;<xsl:for-each select="field">	public <xsl:value-of select="concat(@type, ' ', @name)"/>;&#10;</xsl:for-each>}&#10;</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
