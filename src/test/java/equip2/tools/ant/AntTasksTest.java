/*
 * Tests drive the example Ant build file through Ant's Project API, building a fresh project for
 * each run. Each test sends output to a directory under a JUnit temporary folder and passes it in
 * as a user property, sometimes with a stylesheet directory too. It then runs one target and
 * checks the results by reading generated files as UTF-8 text or by testing whether they exist.
 */
package equip2.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 
 * Runs the example's build file through Ant, with its output sent to a temporary folder.
 * 
 */
public class AntTasksTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void run(String target, File out, String styles)
	{
		Project project = new Project();
		project.init();
		// Maven's "basedir" system property would otherwise stand for the build file's basedir.
		File buildFile = new File("example/build.xml").getAbsoluteFile();
		project.setUserProperty("basedir", buildFile.getParent());
		project.setUserProperty("out", out.getPath());
		// When styles is null no styles property is set at all, so its value is left to the build
		// file.
		if (styles != null)
			project.setUserProperty("styles", styles);
		// The build file is configured only after the user properties are set, because Ant user
		// properties take precedence over properties defined inside the build file.
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(target);
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void generatesJavaHelperAndMappingButOnlyJavaForInterfaces() throws IOException
	{
		File out = new File(tmp.getRoot(), "out");
		run("types", out, null);

		assertTrue(read(new File(out, "Customer.java")).contains("public class Customer"));
		assertTrue(read(new File(out, "Customer_helper.java")).contains("describe(Customer o)"));
		assertTrue(read(new File(out, "Customer.hbm.xml")).contains("<property name=\"name\"/>"));
		assertTrue(read(new File(out, "Named.java")).contains("public interface Named"));
		assertFalse(new File(out, "Named_helper.java").exists());
		assertFalse(new File(out, "Named.hbm.xml").exists());
		assertTrue(read(new File(out, "shop/Order.java")).startsWith("package shop;"));
	}

	@Test
	public void upToDateCheckSkipsUntilAnInputIsNewer() throws IOException
	{
		File out = new File(tmp.getRoot(), "out");
		run("types", out, null);
		File helper = new File(out, "Customer_helper.java");
		// The helper is removed so that its absence or reappearance shows whether a later run
		// regenerated it.
		assertTrue(helper.delete());

		// Inputs are unchanged here, so the up-to-date check must skip generation and leave the
		// helper missing.
		run("types", out, null);
		assertFalse(helper.exists());

		try (Stream<Path> files = Files.walk(out.toPath()))
		{
			// Every output, and the out directory itself, is dated 1000 ms after the epoch, so
			// every input is now newer and the next run regenerates.
			files.forEach(f -> f.toFile().setLastModified(1000));
		}
		run("types", out, null);
		assertTrue(helper.exists());
	}

	@Test
	public void writesHibernateConfiguration() throws IOException
	{
		File out = new File(tmp.getRoot(), "out");
		run("config", out, null);
		String config = read(new File(out, "hibernate.cfg.xml"));

		assertTrue(config.contains("<!DOCTYPE hibernate-configuration PUBLIC \"-//Hibernate/Hibernate Configuration DTD 3.0//EN\" \"http://www.hibernate.org/dtd/hibernate-configuration-3.0.dtd\">"));
		assertTrue(config.contains("<property name=\"hibernate.dialect\">org.hibernate.dialect.H2Dialect</property>"));
		assertTrue(config.contains("<mapping resource=\"Customer.hbm.xml\"/>"));
		assertTrue(config.contains("<mapping resource=\"shop/Order.hbm.xml\"/>"));
		// Two mapping elements split the text into three pieces, giving 3 - 1 = 2, so any extra
		// mapping fails this check.
		assertEquals(2, config.split("<mapping ").length - 1);
	}

	@Test
	public void badStylesheetOrOutDirFailsTheBuild() throws IOException
	{
		File out = new File(tmp.getRoot(), "out");
		try
		{
			// An empty folder holds no stylesheet, and the build must fail before it creates the
			// output directory.
			run("types", out, tmp.newFolder("empty").getPath());
			fail("a missing stylesheet must fail the build");
		}
		catch (BuildException e)
		{
			assertFalse(out.exists());
		}

		try
		{
			// A freshly created plain file is passed where a directory is expected.
			run("types", tmp.newFile("plain"), null);
			fail("an outDir that is a file must fail the build");
		}
		catch (BuildException e)
		{
			assertTrue(e.getMessage().contains("is not a valid output directory"));
		}
	}
}
