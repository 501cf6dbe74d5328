/*
 * Stand-in for the Eclipse host program (the launcher and its configuration): starts the Equinox
 * framework with the Eclipse bundles found on the class path and the given plug-in folders, then
 * opens the preference pages that the plug-ins register.
 */
package host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.wiring.FrameworkWiring;

import aQute.bnd.osgi.Analyzer;
import aQute.bnd.osgi.Jar;

public class Launcher {

	/** Bundles started at once, as Eclipse's own configuration starts them. */
	private static final String[] EAGER = { "org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.runtime", "org.eclipse.equinox.event", "org.eclipse.equinox.app" };

	private static BundleContext context;

	/**
	 * Usage: Launcher &lt;plug-in folder&gt; &lt;workspace folder&gt;. Opens the Preferences dialog
	 * and returns when it is closed.
	 */
	public static void main(String[] args) throws Exception {
		start(new File(args[1]), new File(args[0]));
		call("host", "host.PreferencesWindow", "open");
		stop();
	}

	/**
	 * Starts the framework with its instance area (where preferences are stored) in the workspace,
	 * every bundle jar of the class path, and the given bundle folders.
	 */
	public static BundleContext start(File workspace, File... folders) throws Exception {
		File configuration = new File(workspace, ".metadata/configuration");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.install.area", workspace.toURI().toString());
		properties.put("osgi.configuration.area", configuration.toURI().toString());
		properties.put("osgi.instance.area", workspace.toURI().toString());
		properties.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(properties);
		context = EclipseStarter.startup(new String[0], null);

		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File jar = new File(entry);
			if (jar.isFile() && jar.getName().endsWith(".jar")) {
				install(isBundle(jar) ? jar : wrap(jar, configuration), bundles);
			}
		}
		install(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()), bundles);
		for (File folder : folders) {
			install(folder, bundles);
		}
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
		for (String name : EAGER) {
			bundle(name).start();
		}
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get("Bundle-ActivationPolicy") != null) {
				bundle.start(Bundle.START_ACTIVATION_POLICY);
			}
		}
		return context;
	}

	public static void stop() throws Exception {
		EclipseStarter.shutdown();
	}

	/** Calls a static method of a class as the bundle loads it. */
	public static Object call(String bundle, String className, String method, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i].getClass();
		}
		return bundle(bundle).loadClass(className).getMethod(method, types).invoke(null, args);
	}

	private static Bundle bundle(String name) {
		for (Bundle bundle : context.getBundles()) {
			if (name.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException("No bundle " + name);
	}

	private static void install(File file, List<Bundle> bundles) {
		try {
			bundles.add(context.installBundle("reference:" + file.toURI()));
		} catch (BundleException e) {
			// the framework itself, or a second copy of a bundle
		}
	}

	private static boolean isBundle(File jar) throws Exception {
		try (JarFile file = new JarFile(jar)) {
			Manifest manifest = file.getManifest();
			return manifest != null && manifest.getMainAttributes().getValue("Bundle-SymbolicName") != null;
		}
	}

	/**
	 * Makes a bundle of a plain jar, exporting its packages at the jar's version. Batik's jars are
	 * named as the Eclipse bundles require them, e.g. org.apache.batik.css.
	 */
	private static File wrap(File jar, File dir) throws Exception {
		String name = jar.getName().replaceAll("-[0-9][0-9.]*\\.jar$", "");
		String version = jar.getName().substring(Math.min(name.length() + 1, jar.getName().length() - 4), jar.getName().length() - 4);
		File wrapped = new File(dir, "wrapped/" + jar.getName());
		wrapped.getParentFile().mkdirs();
		try (Analyzer analyzer = new Analyzer(); Jar content = new Jar(jar)) {
			analyzer.setJar(content);
			analyzer.setProperty("Bundle-SymbolicName", name.startsWith("batik-") ? "org.apache.batik." + name.substring(6) : name);
			analyzer.setProperty("Bundle-Version", version.isEmpty() ? "0" : version);
			analyzer.setProperty("Export-Package", "*;version=" + (version.isEmpty() ? "0" : version));
			analyzer.setProperty("Import-Package", "*;resolution:=optional");
			content.setManifest(analyzer.calcManifest());
			content.write(wrapped);
		}
		return wrapped;
	}
}
