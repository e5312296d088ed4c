package org.melvevan.aal.common.util;

import gautosar.ggenericstructure.ginfrastructure.GReferrable;

import java.util.Comparator;

import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Orders the values of an unordered feature for a predictable save: those of a non-containment
 * reference by their absolute qualified names; others by the features named in the feature's
 * <code>atp.Splitkey</code> tagged value (comma separated, each a dotted path of feature names), else
 * by short name.
 */
public class AtpSplitkeyAwareComparator implements Comparator<EObject> {

	private final boolean byPath;

	private final String[] splitkeys;

	public AtpSplitkeyAwareComparator(EStructuralFeature feature, AutosarTaggedValues taggedValues) {
		byPath = feature instanceof EReference && !((EReference) feature).isContainment();
		splitkeys = taggedValues.atpSplitkey == null ? new String[0] : taggedValues.atpSplitkey.split(","); //$NON-NLS-1$
	}

	@Override
	public int compare(EObject first, EObject second) {
		if (byPath) {
			return AutosarURIFactory.getAbsoluteQualifiedName(first).compareTo(AutosarURIFactory.getAbsoluteQualifiedName(second));
		}
		if (splitkeys.length == 0) {
			return key(shortName(first)).compareTo(key(shortName(second)));
		}
		for (String splitkey : splitkeys) {
			int result = key(valueOf(first, splitkey.trim())).compareTo(key(valueOf(second, splitkey.trim())));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static Object shortName(EObject object) {
		return object instanceof GReferrable ? ((GReferrable) object).gGetShortName() : null;
	}

	private static Object valueOf(EObject object, String path) {
		Object value = object;
		for (String name : path.split("\\.")) { //$NON-NLS-1$
			EStructuralFeature feature = value instanceof EObject ? ((EObject) value).eClass().getEStructuralFeature(name) : null;
			value = feature == null ? null : ((EObject) value).eGet(feature);
		}
		return value;
	}

	private static String key(Object value) {
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}
}
