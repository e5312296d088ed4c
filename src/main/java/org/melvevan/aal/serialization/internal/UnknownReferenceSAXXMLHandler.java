package org.melvevan.aal.serialization.internal;

import java.util.Map;

import org.eclipse.emf.ecore.xmi.FeatureNotFoundException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A reference element whose feature is unknown: reported on the resource's errors, its content
 * skipped, and the parser given back at its end tag, so that the load goes on.
 */
public class UnknownReferenceSAXXMLHandler extends ReferenceSAXXMLHandler {

	private int depth = 0;

	public UnknownReferenceSAXXMLHandler(XMLResource xmiResource, XMLHelper helper, Map<?, ?> options, Attributes attributes) {
		super(xmiResource, helper, options, attributes);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (depth++ == 0) {
			error(new FeatureNotFoundException(qName, parentObject, getLocation(), getLineNumber(), getColumnNumber()));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (--depth == 0) {
			restoreParentHandler();
		}
	}
}
