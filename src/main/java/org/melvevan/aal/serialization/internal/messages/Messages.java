/*
 * Holds the serialization code's message texts as static strings, which Eclipse NLS fills from the
 * bundle named by BUNDLE_NAME when the class initializes.
 */
package org.melvevan.aal.serialization.internal.messages;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "org.melvevan.aal.serialization.internal.messages.messages"; //$NON-NLS-1$

	public static String error_MultipleNestedOccurrencesOfRoleWrapperElement;
	public static String error_NoSupportForAbstractDest;
	public static String error_TypeRefElementNotLoaded;
	public static String error_UnableToRecordUnknownInstanceReference;
	public static String warn_DestAndFeatureTypesNotCompatible;

	static {
		// Each public static String field takes the bundle entry whose key equals the field's
		// name.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
