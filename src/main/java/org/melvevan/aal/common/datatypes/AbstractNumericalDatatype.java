package org.melvevan.aal.common.datatypes;

/**
 * A numerical value of an AUTOSAR metamodel that knows its own XML text.
 */
public abstract class AbstractNumericalDatatype {

	/**
	 * The value's XML text.
	 */
	public abstract String encode();
}
