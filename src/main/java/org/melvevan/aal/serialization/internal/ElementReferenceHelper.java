package org.melvevan.aal.serialization.internal;

import org.eclipse.emf.ecore.EReference;

/**
 * Answers how a <code>-REF</code> element is written.
 */
public class ElementReferenceHelper extends AutosarReferenceHelper {

	public ElementReferenceHelper(EReference reference) {
		super(reference);
	}
}
