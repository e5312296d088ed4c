/*
 * Stand-in for Eclipse Sphinx's EObjectUtil, which no registry serves: the members that this project
 * calls, written from its callers.
 */
package org.eclipse.sphinx.emf.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;

public final class EObjectUtil {

	private EObjectUtil() {
	}

	/**
	 * The classes of the type's package that are the type or extend it; abstract ones only when
	 * includeAbstract is set.
	 */
	public static List<EClass> findESubTypesOf(EClass type, boolean includeAbstract) {
		List<EClass> subTypes = new ArrayList<EClass>();
		for (EClassifier classifier : type.getEPackage().getEClassifiers()) {
			if (classifier instanceof EClass && type.isSuperTypeOf((EClass) classifier)
					&& (includeAbstract || !((EClass) classifier).isAbstract())) {
				subTypes.add((EClass) classifier);
			}
		}
		return subTypes;
	}
}
