/*
 * Stand-in for the generic AUTOSAR interface GReferrable, which no registry serves: the members that
 * this project calls, written from its callers.
 */
package gautosar.ggenericstructure.ginfrastructure;

import org.eclipse.emf.ecore.EObject;

/**
 * An AUTOSAR element that can be referred to by the path of short names that leads to it.
 */
public interface GReferrable extends EObject {

	String gGetShortName();
}
