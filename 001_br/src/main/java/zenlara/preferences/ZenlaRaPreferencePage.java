/*
 * Provides a workbench preference page that edits one integer, the timeout for test generation,
 * and keeps it in the plug-in's preference store.
 */
package zenlara.preferences;

import br.edu.cynevia.dsc.zenlara.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ZenlaRaPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public ZenlaRaPreferencePage() {
		super(GRID);
		// The field editors load and save their values through the store set here.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Safe Refactor Preference Page");
	}

	@Override
	public void createFieldEditors() {
		// The timeout is stored under the key stringPreference, so any code that reads it must use
		// that same key.
		addField(new IntegerFieldEditor("stringPreference","Timout for generating test: ", getFieldEditorParent()));
	}

	/**
	 * The page needs no workbench state, so init does nothing.
	 */
	@Override
	public void init(IWorkbench workbench) {
		
		
	}
}
