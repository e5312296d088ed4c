package org.melvevan.aal.common.metamodel;

import org.eclipse.sphinx.emf.metamodel.IMetaModelDescriptor;

/**
 * Describes one AUTOSAR release: the XML namespace of its metamodel and its version.
 */
public class AutosarReleaseDescriptor implements IMetaModelDescriptor {

	private final String namespace;
	private final AutosarMetaModelVersionData autosarVersionData;

	public AutosarReleaseDescriptor(String namespace, AutosarMetaModelVersionData autosarVersionData) {
		this.namespace = namespace;
		this.autosarVersionData = autosarVersionData;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	public AutosarMetaModelVersionData getAutosarVersionData() {
		return autosarVersionData;
	}
}
