/*
 * Answers XML-serialization questions about one instance-reference feature and the class it refers
 * to. XML names come from AutosarTaggedValues. Abstractness comes from the feature's reference
 * type or from a BackwardCompatibility annotation. Child references come from the reference type's
 * full reference list. It holds only the two values passed to the constructor, so its methods can
 * be called in any order.
 */
package org.melvevan.aal.serialization.internal;

import java.util.List;

import org.melvevan.aal.common.util.AutosarTaggedValues;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;

public class InstanceReferenceHelper {

	private static final String TRUE = Boolean.toString(true);

	private static final String BACKWARD_COMP_ANNO_SOURCE = "BackwardCompatibility";
	private static final String ABSTRACT_INST_REF_KEY = "abstractInstRef";

	/**
	 * Feature holding the {@link EClass} of the instance reference details.
	 */
	protected EReference instanceReferenceFeature = null;

	private EClass instanceReferenceClass;

	/**
	 * EAnnotation details of {@link EClass} holding the instance reference.
	 */
	protected EMap<String, String> featureAnnotationDetails = null;

	public InstanceReferenceHelper(EReference instanceReferenceFeature, EClass instanceReferenceClass) {
		this.instanceReferenceFeature = instanceReferenceFeature;
		this.instanceReferenceClass = instanceReferenceClass;
	}

	public String getInstanceReferenceName() {
		return AutosarTaggedValues.get(instanceReferenceFeature).xmlName;

	}

	/**
	 * True when the referred type is abstract, or when the feature has a BackwardCompatibility
	 * annotation whose abstractInstRef detail equals "true" ignoring case (so "TRUE" counts). A
	 * missing annotation or detail gives false.
	 */
	public boolean isSavedAsInstRefToAbstractClass() {
		if (isReferringAbstractClass() || hasEnabledAbstractInstRefAnnotation()) {
			return true;
		}
		return false;
	}

	private boolean hasEnabledAbstractInstRefAnnotation() {
		EAnnotation compAnno = instanceReferenceFeature.getEAnnotation(BACKWARD_COMP_ANNO_SOURCE);
		if (compAnno == null) {
			return false;
		}
		String abstractInstRef = compAnno.getDetails().get(ABSTRACT_INST_REF_KEY);
		return TRUE.equalsIgnoreCase(abstractInstRef);
	}

	public boolean isReferringAbstractClass() {
		return instanceReferenceFeature.getEReferenceType().isAbstract();
	}

	/**
	 * Uses the class passed to the constructor, not the feature's reference type, so the two names
	 * can differ.
	 */
	public String getReferredClassXMLName() {
		return AutosarTaggedValues.get(instanceReferenceClass).xmlName;
	}

	public List<EReference> getOrderedReferences() {
		// Includes inherited references because it uses getEAllReferences.
		return instanceReferenceFeature.getEReferenceType().getEAllReferences();
	}

	public static String getReferenceName(EReference reference) {
		return AutosarTaggedValues.get(reference).xmlName;
	}
}
