/*
 * Part of the Eclipse host stand-in: Eclipse's Preferences dialog, built from the pages that the
 * installed plug-ins register under org.eclipse.ui.preferencePages. Runs inside the framework.
 */
package host;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencesWindow {

	public static PreferenceDialog create() throws CoreException {
		Display.getDefault();
		PreferenceManager manager = new PreferenceManager();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.preferencePages")) {
			IWorkbenchPreferencePage page = (IWorkbenchPreferencePage) element.createExecutableExtension("class");
			page.setTitle(element.getAttribute("name"));
			page.init(null);
			manager.addToRoot(new PreferenceNode(element.getAttribute("id"), page));
		}
		return new PreferenceDialog(null, manager);
	}

	/** Opens the dialog and returns when it is closed. */
	public static void open() throws CoreException {
		create().open();
	}
}
