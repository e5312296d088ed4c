/*
 * Decides whether a feature is a containment reference written in one of three composite property
 * representations, by comparing its four xml flags from AutosarTaggedValues with a fixed pattern.
 * Each check has two forms. One passes a new empty map, so nothing is kept between calls. The
 * other takes the caller's map, which hasFlags hands on to AutosarTaggedValues.get as its cache.
 */
package org.melvevan.aal.serialization.internal.util;

import java.util.HashMap;
import java.util.Map;

import org.melvevan.aal.common.util.AutosarTaggedValues;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The composite property representations of the AUTOSAR XML Schema Production Rules, by the flags
 * xml.roleWrapperElement, xml.roleElement, xml.typeWrapperElement and xml.typeElement of a composite
 * (containment) reference.
 */
public final class AutosarPersistenceRules {

	private AutosarPersistenceRules() {
	}

	/**
	 * [TPS_XMLSPR_00012], flags 0101: <code>&lt;ROLE&gt;&lt;TYPE&gt;…&lt;/TYPE&gt;&lt;/ROLE&gt;</code>.
	 */
	public static boolean isCompositePropertyRepresentation0012(EStructuralFeature feature) {
		// A fresh map per call means the tagged values are looked up again every time; a caller
		// checking many features can pass one map to the other form instead.
		return isCompositePropertyRepresentation0012(new HashMap<EModelElement, AutosarTaggedValues>(), feature);
	}

	public static boolean isCompositePropertyRepresentation0012(Map<EModelElement, AutosarTaggedValues> cache, EStructuralFeature feature) {
		return hasFlags(cache, feature, false, true, false, true);
	}

	/**
	 * [TPS_XMLSPR_00015], flags 0001: <code>&lt;TYPE&gt;…&lt;/TYPE&gt;</code> in the owner's element.
	 */
	public static boolean isCompositePropertyRepresentation0015(EStructuralFeature feature) {
		return isCompositePropertyRepresentation0015(new HashMap<EModelElement, AutosarTaggedValues>(), feature);
	}

	public static boolean isCompositePropertyRepresentation0015(Map<EModelElement, AutosarTaggedValues> cache, EStructuralFeature feature) {
		return hasFlags(cache, feature, false, false, false, true);
	}

	/**
	 * [TPS_XMLSPR_00016], flags 0000: the value's content stands in the owner's element, with no element
	 * of its own.
	 */
	public static boolean isCompositePropertyRepresentation0016(EStructuralFeature feature) {
		return isCompositePropertyRepresentation0016(new HashMap<EModelElement, AutosarTaggedValues>(), feature);
	}

	public static boolean isCompositePropertyRepresentation0016(Map<EModelElement, AutosarTaggedValues> cache, EStructuralFeature feature) {
		return hasFlags(cache, feature, false, false, false, false);
	}

	private static boolean hasFlags(Map<EModelElement, AutosarTaggedValues> cache, EStructuralFeature feature, boolean roleWrapperElement,
			boolean roleElement, boolean typeWrapperElement, boolean typeElement) {
		// Attributes and non-containment references are always false, even when all their flags
		// are false and would otherwise match 0016.
		if (!(feature instanceof EReference) || !((EReference) feature).isContainment()) {
			return false;
		}
		AutosarTaggedValues taggedValues = AutosarTaggedValues.get(cache, feature);
		// All four flags must equal the pattern, in the order role wrapper, role, type wrapper,
		// type. For example, false, true, false, true matches only 0012, and true, true, false,
		// true matches none of the three.
		return taggedValues.isRoleWrapperElement == roleWrapperElement && taggedValues.isRoleElement == roleElement
				&& taggedValues.isTypeWrapperElement == typeWrapperElement && taggedValues.isTypeElement == typeElement;
	}
}
