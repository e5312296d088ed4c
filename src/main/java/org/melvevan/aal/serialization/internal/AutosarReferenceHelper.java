package org.melvevan.aal.serialization.internal;

import java.util.ArrayList;
import java.util.List;

import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.melvevan.aal.common.util.AutosarTaggedValues;
import org.melvevan.aal.common.util.IReferringClass;
import org.melvevan.aal.common.util.IReferringEList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * Answers how a reference is written in AUTOSAR XML: its element name, the DEST and INDEX kept from
 * the load, and the REFERENCE-BASE it can be written relative to.
 */
public class AutosarReferenceHelper {

	protected EReference reference;

	public AutosarReferenceHelper(EReference reference) {
		this.reference = reference;
	}

	public String getReferenceName(EReference reference) {
		return AutosarTaggedValues.get(reference).xmlName;
	}

	/**
	 * The DEST kept for the target at index (-1 for a single-valued reference), else null.
	 */
	public static String getDest(EObject owner, EReference reference, EObject target, int index) {
		Object values = index < 0 ? null : owner.eGet(reference, false);
		if (values instanceof IReferringEList) {
			return ((IReferringEList) values).getReferringDest(index);
		}
		return index < 0 && owner instanceof IReferringClass ? ((IReferringClass) owner).eGetReferringDest(reference.getFeatureID()) : null;
	}

	/**
	 * The INDEX kept for the target at index (-1 for a single-valued reference), else null.
	 */
	public static Long getIndexRefAttribute(EObject owner, EReference reference, EObject target, int index) {
		Object values = index < 0 ? null : owner.eGet(reference, false);
		if (values instanceof IReferringEList) {
			return ((IReferringEList) values).getReferringIndex(index);
		}
		return index < 0 && owner instanceof IReferringClass ? ((IReferringClass) owner).eGetReferringIndex(reference.getFeatureID()) : null;
	}

	/**
	 * The target's path relative to the first REFERENCE-BASE of the owner's packages (nearest first)
	 * whose package path starts it, else null.
	 */
	public static RelativeReference getRelativeReference(EObject owner, EObject target) {
		String targetPath = AutosarURIFactory.getAbsoluteQualifiedName(target);
		for (EObject base : getReferenceBases(owner)) {
			String basePath = getBasePackagePath(base);
			if (basePath.length() > 0 && targetPath.startsWith(basePath + "/")) { //$NON-NLS-1$
				return new RelativeReference(targetPath.substring(basePath.length() + 1), (String) get(base, "SHORT-LABEL"), //$NON-NLS-1$
						Boolean.TRUE.equals(get(base, "IS-DEFAULT"))); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * The package path of the REFERENCE-BASE named baseName, or of the default base where baseName is
	 * null, of the nearest package around the object that has it; null where there is none.
	 */
	public static String getBasePath(EObject object, String baseName) {
		for (EObject base : getReferenceBases(object)) {
			if (baseName == null ? Boolean.TRUE.equals(get(base, "IS-DEFAULT")) : baseName.equals(get(base, "SHORT-LABEL"))) { //$NON-NLS-1$ //$NON-NLS-2$
				return getBasePackagePath(base);
			}
		}
		return null;
	}

	/**
	 * Whether a reference to the class is treated as abstract: the class's
	 * {@link IAutosarMetaData#MELVEVAN_ABSTRACT} tagged value where it has one, else its abstract flag.
	 */
	public static boolean isAbstract(EClass eClass) {
		String isAbstract = EcoreUtil.getAnnotation(eClass, IAutosarMetaData.AUTOSAR_TAGGED_VALUES_SOURCE, IAutosarMetaData.MELVEVAN_ABSTRACT);
		return isAbstract == null ? eClass.isAbstract() : Boolean.parseBoolean(isAbstract);
	}

	/**
	 * The REFERENCE-BASEs of the AR-PACKAGEs around the object, nearest package first.
	 */
	private static List<EObject> getReferenceBases(EObject object) {
		List<EObject> bases = new ArrayList<EObject>();
		for (EObject container = object; container != null; container = container.eContainer()) {
			Object packageBases = get(container, "REFERENCE-BASES"); //$NON-NLS-1$
			if (packageBases instanceof List<?>) {
				for (Object base : (List<?>) packageBases) {
					bases.add((EObject) base);
				}
			}
		}
		return bases;
	}

	private static String getBasePackagePath(EObject base) {
		return AutosarURIFactory.getAbsoluteQualifiedName(get(base, "PACKAGE-REF")); //$NON-NLS-1$
	}

	/**
	 * The value of the object's feature of that AUTOSAR XML name, found through ExtendedMetaData.
	 */
	private static Object get(EObject object, String xmlName) {
		ExtendedMetaData metaData = ExtendedMetaData.INSTANCE;
		EStructuralFeature feature = metaData.getElement(object.eClass(), metaData.getNamespace(object.eClass().getEPackage()), xmlName);
		return feature == null ? null : object.eGet(feature, false);
	}
}
