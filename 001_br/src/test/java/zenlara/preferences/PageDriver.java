package zenlara.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

import br.edu.cynevia.dsc.zenlara.Activator;
import br.edu.cynevia.dsc.zenlara.util.Constants;
import host.PreferencesWindow;

/**
 * Runs inside the started framework, as the tests' bundle: uses Eclipse's Preferences dialog as a
 * person would.
 */
public class PageDriver {

	/**
	 * Types the value into the page's field and presses "Apply and Close" if it can be pressed.
	 * Returns the page's error message, or null.
	 */
	public static String type(String value) throws Exception {
		PreferenceDialog dialog = open();
		Text field = (Text) find(dialog.getShell(), Text.class, null);
		field.setText(value);
		Event key = new Event();
		key.character = value.charAt(value.length() - 1);
		field.notifyListeners(SWT.KeyDown, key);
		field.notifyListeners(SWT.KeyUp, key);
		String error = ((PreferencePage) dialog.getSelectedPage()).getErrorMessage();
		Button ok = (Button) find(dialog.getShell(), Button.class, "Apply and Close");
		if (ok.isEnabled()) {
			ok.notifyListeners(SWT.Selection, new Event());
		} else {
			dialog.close();
		}
		return error;
	}

	/** The value the page shows when it opens. */
	public static String shown() throws Exception {
		PreferenceDialog dialog = open();
		String text = ((Text) find(dialog.getShell(), Text.class, null)).getText();
		dialog.close();
		return text;
	}

	/** The value in the plug-in's instance-scope preferences. */
	public static String stored() {
		return InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).get("stringPreference", null);
	}

	public static String constants() {
		return Constants.PLUGIN_PATH + "|" + Constants.SOURCE_RESULT_PATH + "|" + Constants.TARGET_RESULT_PATH + "|"
				+ Constants.TEMP_DIR + "|" + Constants.TEST_FILE;
	}

	private static PreferenceDialog open() throws Exception {
		PreferenceDialog dialog = PreferencesWindow.create();
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Control find(Control control, Class<?> type, String text) {
		// the field is the editable text, the button is found by its label
		if (type.isInstance(control) && (text == null ? ((Text) control).getEditable() : text.equals(((Button) control).getText()))) {
			return control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
