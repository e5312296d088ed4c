/*
 * Stand-in for Eclipse Sphinx's XMLIntegrityException, which no registry serves: the members that
 * this project calls, written from its callers.
 */
package org.eclipse.sphinx.emf.resource;

import org.eclipse.emf.ecore.xmi.XMIException;

/**
 * A load problem that the XML is well formed but does not fit the metamodel's rules.
 */
public class XMLIntegrityException extends XMIException {

	private static final long serialVersionUID = 1L;

	public XMLIntegrityException(String message, String location, int line, int column) {
		super(message, location, line, column);
	}
}
