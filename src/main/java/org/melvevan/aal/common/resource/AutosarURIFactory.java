package org.melvevan.aal.common.resource;

import gautosar.ggenericstructure.ginfrastructure.GReferrable;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;

/**
 * Proxy URIs of AUTOSAR references: the fragment holds the absolute qualified name (the path of
 * short names, <code>/Pkg/Sub/Name</code>) and, after <code>?type=</code>, the name of the target's
 * type.
 */
public final class AutosarURIFactory {

	private static final String TYPE_QUERY = "?type="; //$NON-NLS-1$

	private AutosarURIFactory() {
	}

	public static URI createAutosarURI(String absoluteQualifiedName, String typeName) {
		return URI.createURI("#" + absoluteQualifiedName + (typeName == null ? "" : TYPE_QUERY + typeName)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The path held by a proxy made by {@link #createAutosarURI(String, String)}; for a referrable, the
	 * short names of it and its referrable containers; "" otherwise.
	 */
	public static String getAbsoluteQualifiedName(Object object) {
		if (object instanceof InternalEObject && ((InternalEObject) object).eIsProxy()) {
			String fragment = ((InternalEObject) object).eProxyURI().fragment();
			int typeIndex = fragment == null ? -1 : fragment.indexOf(TYPE_QUERY);
			return fragment == null ? "" : typeIndex < 0 ? fragment : fragment.substring(0, typeIndex); //$NON-NLS-1$
		}
		if (!(object instanceof GReferrable) || ((GReferrable) object).gGetShortName() == null) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder path = new StringBuilder();
		for (EObject referrable = (EObject) object; referrable != null; referrable = referrable.eContainer()) {
			if (referrable instanceof GReferrable) {
				path.insert(0, "/" + ((GReferrable) referrable).gGetShortName()); //$NON-NLS-1$
			}
		}
		return path.toString();
	}
}
