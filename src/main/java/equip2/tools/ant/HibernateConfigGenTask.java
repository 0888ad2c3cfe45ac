/*
 * Writes a Hibernate configuration XML file with a hibernate-configuration root holding one
 * session-factory element. That element is filled first with a property element for each entry of
 * each configured property set, then with a mapping element for each file included by each
 * fileset. Ant calls the setters and addConfigured methods before execute, which builds the DOM
 * and serializes it with an identity transformer that adds a DOCTYPE built from identifier and
 * dtd.
 */
package equip2.tools.ant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PropertySet;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * Ant task for generating the Hibernate configuration XML file.
 * 
 */
public class HibernateConfigGenTask extends Task
{
	private String outfile;
	private String identifier;
	private String dtd;
	private ArrayList<FileSet> filesets;
	private ArrayList<PropertySet> propertysets;

	public HibernateConfigGenTask()
	{
		super();
		filesets = new ArrayList<FileSet>();
		propertysets = new ArrayList<PropertySet>();
	}

	@Override
	public void execute() throws BuildException
	{
		BufferedOutputStream out = null;
		try
		{
			// Opening the stream creates or truncates outfile before the DOM is built, so a later
			// failure leaves it empty or partial.
			out = new BufferedOutputStream(new FileOutputStream(outfile));
		}
		catch (FileNotFoundException e)
		{
			throw new BuildException(e);
		}

		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			DOMImplementation domImpl = builder.getDOMImplementation();
			Document doc = domImpl.createDocument(null, "hibernate-configuration", null);
			Element rootElem = doc.getDocumentElement();
			Node sessionFacNode = doc.createElement("session-factory");
			rootElem.appendChild(sessionFacNode);

			for(PropertySet propertySet : propertysets)
			{
				// Keys and values are cast to String, so a non-String entry fails the cast and
				// with it the build. Property order follows the Properties key set, not the order
				// in which the properties were declared.
				for(Object key : propertySet.getProperties().keySet())
				{
					Element node = doc.createElement("property");
					node.setAttribute("name", (String) key);
					node.appendChild(doc.createTextNode((String) propertySet.getProperties().get(key)));
					sessionFacNode.appendChild(node);
				}
			}

			for (FileSet fileset : filesets)
			    for (String file : fileset.getDirectoryScanner().getIncludedFiles())
			    {
					Element node = doc.createElement("mapping");
					// The path relative to the fileset base directory is used as the mapping
					// resource, with '/' separators as classpath resources need, so base
					// directories should match the classpath root.
					node.setAttribute("resource", file.replace(File.separatorChar, '/'));
					sessionFacNode.appendChild(node);
			    }

			DOMSource domSource = new DOMSource(doc);
			StreamResult streamResult = new StreamResult(out);
			TransformerFactory tf = TransformerFactory.newInstance();
			// newTransformer with no stylesheet copies the DOM unchanged; only the output
			// properties set below shape the text.
			Transformer serializer = tf.newTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// identifier and dtd become the public and system identifiers of the DOCTYPE written
			// at the top of the file.
			serializer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, identifier);
			serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(domSource, streamResult);
			out.close();
		}
		catch (Exception e)
		{
			throw new BuildException(e);
		}
		finally
		{
			// Closes the stream on every path, including when serialization fails; an IOException
			// thrown here takes the place of any exception already propagating.
			if (out != null)
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					throw new BuildException(e);
				}
		}
	}

	public void setOutfile(String outfile)
	{
		this.outfile = outfile;
	}
	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public void setDtd(String dtd)
	{
		this.dtd = dtd;
	}

	public void addConfiguredFileset(FileSet fileset)
	{
		filesets.add(fileset);
	}

	public void addConfiguredPropertyset(PropertySet propertyset)
	{
		propertysets.add(propertyset);
	}

}
