package org.melvevan.eel.serialization;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A feature found for an XML element, and the object that takes its value.
 */
public class EStructuralFeatureDescriptor {

	private final EObject eObject;
	private final EStructuralFeature eStructuralFeature;

	public EStructuralFeatureDescriptor(EObject eObject, EStructuralFeature eStructuralFeature) {
		this.eObject = eObject;
		this.eStructuralFeature = eStructuralFeature;
	}

	public EObject getEObject() {
		return eObject;
	}

	public EStructuralFeature getEStructuralFeature() {
		return eStructuralFeature;
	}
}
