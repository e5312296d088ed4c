package org.melvevan.aal.common.util;

import java.util.Map;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;

/**
 * The AUTOSAR tagged values of a metamodel element (class or feature), parsed from the details of its
 * <code>TaggedValues</code> annotation. A missing <code>xml.roleElement</code> counts as true, every
 * other missing flag as false; missing names are null.
 */
public class AutosarTaggedValues {

	public static final String SOURCE = "TaggedValues"; //$NON-NLS-1$

	public final String xmlName;
	public final String xmlNamePlural;
	public final boolean isRoleElement;
	public final boolean isRoleWrapperElement;
	public final boolean isTypeElement;
	public final boolean isTypeWrapperElement;
	/**
	 * The features, comma separated, by which the values of an unordered feature are ordered.
	 */
	public final String atpSplitkey;

	protected AutosarTaggedValues(EModelElement element) {
		EAnnotation annotation = element.getEAnnotation(SOURCE);
		EMap<String, String> details = annotation == null ? null : annotation.getDetails();
		xmlName = details == null ? null : details.get("xml.name"); //$NON-NLS-1$
		xmlNamePlural = details == null ? null : details.get("xml.namePlural"); //$NON-NLS-1$
		isRoleElement = details == null || !"false".equals(details.get("xml.roleElement")); //$NON-NLS-1$ //$NON-NLS-2$
		isRoleWrapperElement = details != null && "true".equals(details.get("xml.roleWrapperElement")); //$NON-NLS-1$ //$NON-NLS-2$
		isTypeElement = details != null && "true".equals(details.get("xml.typeElement")); //$NON-NLS-1$ //$NON-NLS-2$
		isTypeWrapperElement = details != null && "true".equals(details.get("xml.typeWrapperElement")); //$NON-NLS-1$ //$NON-NLS-2$
		atpSplitkey = details == null ? null : details.get("atp.Splitkey"); //$NON-NLS-1$
	}

	public static AutosarTaggedValues get(EModelElement element) {
		return new AutosarTaggedValues(element);
	}

	/**
	 * The tagged values of the element, parsed once for the caller's cache.
	 */
	public static AutosarTaggedValues get(Map<EModelElement, AutosarTaggedValues> cache, EModelElement element) {
		return cache.computeIfAbsent(element, AutosarTaggedValues::new);
	}
}
