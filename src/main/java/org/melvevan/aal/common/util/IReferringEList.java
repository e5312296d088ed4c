package org.melvevan.aal.common.util;

/**
 * A reference list of a generated metamodel that keeps, for each position, the DEST and INDEX
 * attributes read from the reference element, so that the save writes them back.
 */
public interface IReferringEList {

	void setReferringDest(int position, String dest);

	String getReferringDest(int position);

	void setReferringIndex(int position, Long index);

	Long getReferringIndex(int position);
}
