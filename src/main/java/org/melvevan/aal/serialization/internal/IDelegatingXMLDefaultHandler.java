package org.melvevan.aal.serialization.internal;

import java.util.List;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.xml.sax.ContentHandler;

/**
 * What a delegate handler needs of the handler it took the parser over from; the delegate gives the
 * parser back to it as content handler.
 */
public interface IDelegatingXMLDefaultHandler extends ContentHandler {

	EFactory getEFactory();

	/**
	 * The feature of the grandparent whose value takes the element that was skipped, and the feature
	 * of that value named localName; null where there is none.
	 */
	List<EStructuralFeature> createFeatureFromSkippedElement(String localName, EObject grandParent);

	/**
	 * Whether the proxy URI was seen before for the same reference list.
	 */
	boolean contains(EObjectResolvingEList<?> currentReferenceList, String proxyURI);

	/**
	 * Counts the end of an element whose end tag a delegate consumed.
	 */
	void decrementLevel();

	String getLocation();

	int getLineNumber();

	int getColumnNumber();
}
