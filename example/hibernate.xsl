<?xml version="1.0"?>
<!-- A type description to a Hibernate mapping: the field marked id="true" is the key. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" doctype-public="-//Hibernate/Hibernate Mapping DTD 3.0//EN" doctype-system="http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd"/>
	<xsl:template match="/type">
		<hibernate-mapping>
			<xsl:copy-of select="@package"/>
			<class name="{@name}">
				<xsl:apply-templates select="field"/>
			</class>
		</hibernate-mapping>
	</xsl:template>
	<xsl:template match="field[@id='true']">
		<id name="{@name}"><generator class="native"/></id>
	</xsl:template>
	<xsl:template match="field">
		<property name="{@name}"/>
	</xsl:template>
</xsl:stylesheet>
