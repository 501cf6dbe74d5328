package br.edu.cynevia.dsc.zenlara;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

	/** The plug-in ID */
	public static final String PLUGIN_ID = "br.edu.cynevia.dsc.zenlara";

	/** The shared instance */
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or null while the plug-in is not started.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns the folder the plug-in is installed in.
	 */
	public String getPluginFolder() {
		return FileLocator.getBundleFileLocation(getBundle()).get().getAbsolutePath();
	}
}
