package org.melvevan.aal.common.util;

/**
 * An object of a generated metamodel that keeps, for each of its single-valued references, the DEST
 * and INDEX attributes read from the reference element, so that the save writes them back.
 */
public interface IReferringClass {

	void eSetReferringDest(int featureID, String dest);

	String eGetReferringDest(int featureID);

	void eSetReferringIndex(int featureID, Long index);

	Long eGetReferringIndex(int featureID);
}
