package org.melvevan.aal.serialization.internal;

import java.util.Map;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.xml.sax.Attributes;

/**
 * Reads one <code>-TREF</code> (type reference) element into a proxy of the parent object's feature.
 */
public class TypeReferenceSAXXMLHandler extends ReferenceSAXXMLHandler {

	public TypeReferenceSAXXMLHandler(XMLResource xmiResource, XMLHelper helper, Map<?, ?> options, EStructuralFeature feature,
			Attributes attributes) {
		super(xmiResource, helper, options, attributes);
		this.feature = feature;
	}
}
