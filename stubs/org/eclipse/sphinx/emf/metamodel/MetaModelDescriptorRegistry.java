/*
 * Stand-in for Eclipse Sphinx's MetaModelDescriptorRegistry, which no registry serves: the members
 * that this project calls, written from its callers.
 */
package org.eclipse.sphinx.emf.metamodel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The metamodel descriptors that metamodels register, looked up by the namespace of a class's package.
 */
public class MetaModelDescriptorRegistry {

	public static final MetaModelDescriptorRegistry INSTANCE = new MetaModelDescriptorRegistry();

	private final List<IMetaModelDescriptor> descriptors = new CopyOnWriteArrayList<IMetaModelDescriptor>();

	public void addDescriptor(IMetaModelDescriptor descriptor) {
		descriptors.add(descriptor);
	}

	public IMetaModelDescriptor getDescriptor(EObject eObject) {
		return eObject == null ? null : getDescriptor(eObject.eClass());
	}

	/**
	 * The first registered descriptor whose namespace is the nsURI of the class's package, else null.
	 */
	public IMetaModelDescriptor getDescriptor(EClass eClass) {
		String nsURI = eClass.getEPackage() == null ? null : eClass.getEPackage().getNsURI();
		for (IMetaModelDescriptor descriptor : descriptors) {
			if (descriptor.getNamespace() != null && descriptor.getNamespace().equals(nsURI)) {
				return descriptor;
			}
		}
		return null;
	}
}
