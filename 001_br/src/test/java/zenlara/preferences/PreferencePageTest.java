/*
 * Tests the plug-in's preference page inside a running OSGi framework. One temporary workspace is
 * created for the whole class, Launcher starts the framework over the compiled main and test
 * classes, and each test calls PageDriver's static methods by name through Launcher.call,
 * comparing the strings they return. The framework is stopped once, after the last test.
 */
package zenlara.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Launcher;

/**
 * Starts Equinox with the Eclipse bundles, the plug-in and the tests' bundle, and uses the page
 * through Eclipse's Preferences dialog.
 */
public class PreferencePageTest {

	static File workspace;

	@BeforeClass
	public static void start() throws Exception {
		// A new temporary directory per run, so the .prefs file read later lies under a workspace
		// this class alone created.
		workspace = Files.createTempDirectory("workspace").toFile();
		Launcher.start(workspace, new File("target/classes"), new File("target/test-classes"));
	}

	@AfterClass
	public static void stop() throws Exception {
		Launcher.stop();
	}

	/**
	 * Every PageDriver method called here returns a String or null, which is why the cast holds.
	 */
	static String driver(String method, Object... args) throws Exception {
		return (String) Launcher.call("zenlara.tests", "zenlara.preferences.PageDriver", method, args);
	}

	@Test
	public void theTimeoutIsStoredInThePreferences() throws Exception {
		// A null error means the page accepted the value; the next three checks follow it from
		// instance-scope preferences to the .prefs file on disk and back into the reopened page.
		assertNull(driver("type", "4500"));
		assertEquals("4500", driver("stored"));
		String prefs = new String(Files.readAllBytes(new File(workspace,
				".metadata/.plugins/org.eclipse.core.runtime/.settings/br.edu.cynevia.dsc.zenlara.prefs").toPath()));
		assertTrue(prefs, prefs.contains("stringPreference=4500"));
		assertEquals("4500", driver("shown"));
	}

	@Test
	public void aValueThatIsNoIntegerIsRefused() throws Exception {
		assertEquals("Value must be an Integer", driver("type", "abc"));
		// Accepts a missing value or any other stored value, since the other test may already have
		// stored one.
		assertTrue(driver("stored") == null || !driver("stored").equals("abc"));
	}

	@Test
	public void thePluginPathsForCallers() throws Exception {
		// Expected paths joined with "|" in the order PageDriver.constants uses: plug-in folder,
		// source and target result folders with a trailing separator, temporary folder, test file.
		String tmp = System.getProperty("java.io.tmpdir") + File.separator + "zenlaRa";
		String s = File.separator;
		assertEquals(new File("target/classes").getAbsolutePath() + "|" + tmp + s + "tests" + s + "source" + s + "|" + tmp + s
				+ "tests" + s + "target" + s + "|" + tmp + "|" + tmp + s + "tests" + s + "RandoopTest.java", driver("constants"));
	}
}
