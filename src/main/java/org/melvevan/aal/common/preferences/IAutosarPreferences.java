package org.melvevan.aal.common.preferences;

import java.util.function.Supplier;

import org.eclipse.core.runtime.preferences.InstanceScope;

public interface IAutosarPreferences {

	String QUALIFIER = "org.melvevan.aal.common"; //$NON-NLS-1$

	/**
	 * The preference from the Eclipse instance scope; read it only when the platform runs.
	 */
	Supplier<String> SAVE_UNORDERED_LISTS_IN_PREDICTABLE_ORDER = () -> InstanceScope.INSTANCE.getNode(QUALIFIER).get(
			IAutosarPreferenceConstants.PREF_SAVE_UNORDERED_LISTS_IN_PREDICTABLE_ORDER,
			IAutosarPreferenceConstants.PREF_SAVE_UNORDERED_LISTS_IN_PREDICTABLE_ORDER_DEFAULT);
}
