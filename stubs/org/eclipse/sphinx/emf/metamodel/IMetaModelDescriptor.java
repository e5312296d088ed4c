/*
 * Stand-in for Eclipse Sphinx's IMetaModelDescriptor, which no registry serves: the members that this
 * project calls, written from its callers.
 */
package org.eclipse.sphinx.emf.metamodel;

/**
 * Describes one metamodel (release), known by the XML namespace of its package.
 */
public interface IMetaModelDescriptor {

	String getNamespace();
}
