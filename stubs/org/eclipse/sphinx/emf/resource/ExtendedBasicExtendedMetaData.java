/*
 * Stand-in for Eclipse Sphinx's ExtendedBasicExtendedMetaData, which no registry serves: the members
 * that this project calls, written from its callers.
 */
package org.eclipse.sphinx.emf.resource;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * ExtendedMetaData that also knows whether the values of a feature are ordered.
 */
public class ExtendedBasicExtendedMetaData extends BasicExtendedMetaData {

	public static final ExtendedBasicExtendedMetaData INSTANCE = new ExtendedBasicExtendedMetaData();

	/**
	 * The <code>ordered</code> detail of the feature's ExtendedMetaData annotation; where it is absent,
	 * the feature's own ordered flag.
	 */
	public boolean isOrdered(EStructuralFeature feature) {
		String ordered = EcoreUtil.getAnnotation(feature, ExtendedMetaData.ANNOTATION_URI, "ordered"); //$NON-NLS-1$
		return ordered == null ? feature.isOrdered() : Boolean.parseBoolean(ordered);
	}
}
