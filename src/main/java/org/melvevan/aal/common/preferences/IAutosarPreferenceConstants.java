package org.melvevan.aal.common.preferences;

public interface IAutosarPreferenceConstants {

	String PREF_SAVE_UNORDERED_LISTS_IN_PREDICTABLE_ORDER = "saveUnorderedListsInPredictableOrder"; //$NON-NLS-1$

	/**
	 * "true", "false", or the first release whose resources are saved with their unordered lists in a
	 * predictable order: the ARXML serialization rules start with R4.3.0.
	 */
	String PREF_SAVE_UNORDERED_LISTS_IN_PREDICTABLE_ORDER_DEFAULT = "4.3.0"; //$NON-NLS-1$
}
