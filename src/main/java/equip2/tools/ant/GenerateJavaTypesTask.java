/*
 * Runs XSLT stylesheets over every XML file picked by the configured filesets, writing one Java
 * source per input and, when enabled, a helper Java source and a Hibernate mapping file. Ant sets
 * the fields through the setters and addConfiguredFileset before calling execute. execute loads
 * each needed stylesheet once, creates the output directory, optionally skips all work via
 * upToDate, and then transforms each file in turn. Output paths are built by convertFilename from
 * the dot-separated input file name, not from its directory, so that name must carry the package.
 */
package equip2.tools.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Ant task for running XSLTs for generating object-model classes.
 * 
 */
public class GenerateJavaTypesTask extends Task 
{
	/**
	 * When true, execute returns without transforming if upToDate finds every .java output newer
	 * than its input.
	 */
	private boolean upToDateCheck;
	private String stylesheet;
	private boolean helper;
	private String helperStylesheet;
	private boolean hibernate;
	private String hibernateStylesheet;
	/**
	 * Root of the generated tree; createOutputDir creates it along with any missing parents.
	 */
	private String outDir;
	/**
	 * Filled by Ant through addConfiguredFileset; the same list is scanned by both upToDate and
	 * execute.
	 */
	private ArrayList<FileSet> filesets;
	
	public GenerateJavaTypesTask()
	{
		filesets = new ArrayList<FileSet>();
	}
	
	public void execute() throws BuildException
	{
		try
		{
			// Stylesheets are loaded before anything is written, so a bad path fails the build
			// early, and each Transformer is reused for every input file. The helper and Hibernate
			// transformers stay null unless their flag is set, and they are used only under that
			// same flag.
			Transformer javaTransformer = loadTransformer(stylesheet);
		    Transformer helperTransformer = null;
		    if (helper)
			    helperTransformer = loadTransformer(helperStylesheet);

		    Transformer hibernateTransformer = null;
		    if (hibernate)
			    hibernateTransformer = loadTransformer(hibernateStylesheet);

		    File outDirectory = createOutputDir();
			
			//check if output files are up-to-date
		    if (upToDateCheck && upToDate(outDirectory))
				return;
				
		    //run transformations 
			for (FileSet fileSet : filesets)
			{
				File baseDir = fileSet.getDirectoryScanner().getBasedir();
				for(String file : fileSet.getDirectoryScanner().getIncludedFiles())
				{
					File in = new File(baseDir, file);
					// Only the bare file name is passed, so the input's subdirectory within the
					// fileset plays no part in the output path.
					File out = getJavaOutputFile(outDirectory, in.getName());
					// The Java class is generated for every input, interfaces included; the
					// interface flag below only gates the helper and Hibernate outputs.
					transform(in, out, javaTransformer);
					
					boolean isInterface = false;
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					//only the root element is read, so external entities are not resolved
					docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				    DocumentBuilder builder = docFactory.newDocumentBuilder();
				    Document doc = builder.parse(in);
				    Element rootElement = doc.getDocumentElement();

				    // A root attribute interface="true" in any letter case, for example "TRUE",
				    // marks an interface.
				    if (rootElement.hasAttribute("interface") &&
				    		rootElement.getAttribute("interface").equalsIgnoreCase("true"))
				    	isInterface = true;
				    
				    if( helper && !isInterface)
					{
						out = getJavaHelperOutputFile(outDirectory, in.getName());
						transform(in, out, helperTransformer);
					}

				    if(hibernate && !isInterface)
				    {
					    out = getHibernateOutputFile(outDirectory, in.getName());
						transform(in, out, hibernateTransformer);			    	
				    }
				}				
			}
		}
		catch (Exception e) 
		{
			// Any failure, including parse errors and I/O errors, aborts the whole task as a
			// BuildException, and files already written stay in place.
			throw new BuildException(e);
		}
	}
	
	private Transformer loadTransformer(String xslFile) throws BuildException
	{
		TransformerFactory factory = TransformerFactory.newInstance();
		try 
		{
			// A missing or invalid stylesheet surfaces as a TransformerConfigurationException,
			// which is rethrown as a BuildException.
			return factory.newTransformer(new StreamSource(xslFile));
		} 
		catch (TransformerConfigurationException e) 
		{
			throw new BuildException(e);
		}
	}
	

	private File createOutputDir() throws BuildException
	{
		File dir = new File(outDir);
		if(!dir.exists() && !dir.mkdirs())
			throw new BuildException("Could not create the output directory "+outDir);
		
		// Catches a path that already exists as a regular file, since mkdirs is skipped whenever
		// the path exists.
		if(!(dir.isDirectory() && dir.exists()))
			throw new BuildException(outDir+" is not a valid output directory");
		
		return dir;
	}
	
	private void transform(File in, File out, Transformer transformer) throws BuildException
	{		
		log("Transforming "+in.getName()+" to "+out.getName());
		// The output file is created or truncated before the transform runs, so a failed transform
		// leaves an empty or partial file behind.
		try (FileOutputStream outStream = new FileOutputStream(out))
		{
			transformer.transform( new StreamSource(in), new StreamResult(outStream));
		} 
		catch (Exception e) 
		{
			throw new BuildException(e);
		}
	}
	
	private File getJavaOutputFile(File parent, String filename) throws BuildException
	{
		return convertFilename(parent, filename, ".java");
	}
	
	private File getJavaHelperOutputFile(File parent, String filename) throws BuildException
	{
		return convertFilename(parent, filename, "_helper.java");
	}
	
	private File getHibernateOutputFile(File parent, String filename) throws BuildException
	{
		return convertFilename(parent, filename, ".hbm.xml");
	}
	
	private File convertFilename(File parent, String filename, String newExtension)
	{
		// For example, "equip2.model.Foo.xml" splits into equip2, model, Foo and xml, and with
		// ".java" becomes equip2/model/Foo.java under parent. The name needs at least one dot,
		// because split[split.length-2] is read.
		String[] split = filename.split("\\.");
		StringBuilder newname = new StringBuilder();
		//all but the last two components become directories; the last component is replaced by newExtension
		for(int i = 0; i < split.length-2; i++)
			newname.append(split[i]).append(System.getProperty("file.separator"));
		newname.append(split[split.length-2]).append(newExtension);
	
		File out = new File(parent,newname.toString());
		File dirs = out.getParentFile();
		// Package directories are created here so that the FileOutputStream in transform can open
		// the file.
		if (dirs != null && !dirs.exists() && !dirs.mkdirs())
			throw new BuildException("Could not create the directory "+dirs.getAbsolutePath());
		return out;		
	}	

	private boolean upToDate(File outDirectory)
	{
		// A missing output reports lastModified 0, so any absent .java file makes the loop return
		// false. With no included files, both values stay 0 and the final comparison yields false.
		long outLastModified = 0;
		long inLastModified = 0;
		
		for(FileSet fileSet : filesets)
		{
			File baseDir = fileSet.getDirectoryScanner().getBasedir();
			for( String file : fileSet.getDirectoryScanner().getIncludedFiles())
			{
				File in = new File(baseDir, file);
				File out = getJavaOutputFile(outDirectory, in.getName());
				if(in.lastModified() > inLastModified)
					inLastModified = in.lastModified();
				if(out.lastModified() > outLastModified)
						outLastModified = out.lastModified();
				if(out.lastModified() <= in.lastModified())
					return false;
			}			
		}
		
		// Each .java output must be newer than its own input. Helper and .hbm.xml outputs are
		// not checked.
		if (outLastModified > inLastModified)
			return true;
		else
			return false;
	}
	
	public void setUpToDateCheck(boolean upToDateCheck)
	{
		this.upToDateCheck = upToDateCheck;
	}

	public void setStylesheet(String stylesheet)
	{
		this.stylesheet = stylesheet;
	}
	
	public void setHelper(boolean helper)
	{
		this.helper = helper;
	}

	public void setHelperStylesheet(String helperStylesheet)
	{
		this.helperStylesheet = helperStylesheet;
	}
	
	public void setHibernate(boolean hibernate)
	{
	    this.hibernate = hibernate;
	}
	
	public void setHibernateStylesheet(String hibernateStylesheet)
	{
	    this.hibernateStylesheet = hibernateStylesheet;
	}
	
	public void setOutDir(String outDir)
	{
		this.outDir = outDir;
	}
	
	public void addConfiguredFileset(FileSet fileset)
	{
		filesets.add(fileset);
	}
}
