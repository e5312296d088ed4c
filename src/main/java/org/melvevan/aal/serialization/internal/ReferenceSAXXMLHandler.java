package org.melvevan.aal.serialization.internal;

import java.io.CharArrayWriter;
import java.util.List;
import java.util.Map;

import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.melvevan.aal.common.util.IReferringClass;
import org.melvevan.aal.common.util.IReferringEList;
import org.melvevan.aal.serialization.internal.messages.Messages;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.ClassNotFoundException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.SAXXMLHandler;
import org.eclipse.osgi.util.NLS;
import org.eclipse.sphinx.emf.resource.XMLIntegrityException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base of the delegate handlers: takes the parser over from a parent handler for one reference
 * element and gives it back at its end tag. As it stands, it reads one <code>-REF</code> or
 * <code>-TREF</code> element into a proxy set on (or added to) the parent object's feature.
 */
public class ReferenceSAXXMLHandler extends SAXXMLHandler {

	protected XMLReader parser;
	protected IDelegatingXMLDefaultHandler parentContentHandler;
	protected EObject parentObject;
	protected String enclosingElementName;
	protected CharArrayWriter content = new CharArrayWriter();
	/**
	 * The BASE attribute, as a subclass read it: the SHORT-LABEL of the REFERENCE-BASE that a relative
	 * reference starts from.
	 */
	protected String baseName;

	/**
	 * The reference feature of a <code>-REF</code> or <code>-TREF</code> element, its proxy and the
	 * DEST attribute read from it.
	 */
	protected EStructuralFeature feature;
	private EObject proxy;
	private String dest;

	/**
	 * The attributes are kept as they are: the parser refills that object at each start tag, which is
	 * how endElement reads the attributes of the child that ended.
	 */
	public ReferenceSAXXMLHandler(XMLResource xmiResource, XMLHelper helper, Map<?, ?> options, Attributes attributes) {
		super(xmiResource, helper, options);
		attribs = attributes;
	}

	/**
	 * Takes the parser over from the parent handler.
	 */
	public void init(XMLReader reader, IDelegatingXMLDefaultHandler parentHandler, EObject parentObject, ExtendedMetaData extendedMetaData,
			String enclosingElementName) {
		parser = reader;
		parentContentHandler = parentHandler;
		this.parentObject = parentObject;
		this.extendedMetaData = extendedMetaData;
		this.enclosingElementName = enclosingElementName;
		parser.setContentHandler(this);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		content.write(ch, start, length);
	}

	/**
	 * The proxy of the DEST class; of the feature's type where DEST is missing, unknown or not
	 * compatible with it.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		content.reset();
		dest = attributes.getValue(IAutosarMetaData.DEST_ATTRIBUTE_NAME);
		EFactory factory = parentContentHandler.getEFactory();
		EClass featureType = (EClass) feature.getEType();
		EClass type = featureType;
		if (dest != null) {
			EClassifier destClassifier = helper.getType(factory, dest);
			if (!(destClassifier instanceof EClass) || AutosarReferenceHelper.isAbstract((EClass) destClassifier)) {
				error(new ClassNotFoundException(dest, factory, getLocation(), getLineNumber(), getColumnNumber()));
			} else if (!featureType.isSuperTypeOf((EClass) destClassifier)) {
				warning(new XMLIntegrityException(NLS.bind(Messages.warn_DestAndFeatureTypesNotCompatible, new Object[] {
						destClassifier.getName(), feature.getName(), featureType.getName() }), getLocation(), getLineNumber(), getColumnNumber()));
			} else {
				type = (EClass) destClassifier;
			}
		}
		proxy = null;
		if (!AutosarReferenceHelper.isAbstract(type)) {
			if (type.isAbstract() && !isSupportingAbstractDest(type)) {
				error(new XMLIntegrityException(NLS.bind(Messages.error_NoSupportForAbstractDest, new String[] {
						feature.getEContainingClass().getName(), feature.getName(), type.getName() }), getLocation(), getLineNumber(),
						getColumnNumber()));
			} else {
				proxy = factory.create(type);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String qName) {
		String absoluteQualifiedName = getReferenceFromContent(content);
		if (absoluteQualifiedName.length() == 0) {
			error(new XMLIntegrityException(NLS.bind(Messages.error_TypeRefElementNotLoaded, qName), getLocation(), getLineNumber(),
					getColumnNumber()));
		} else if (proxy != null) {
			URI proxyURI = AutosarURIFactory.createAutosarURI(absoluteQualifiedName, proxy.eClass().getName());
			((InternalEObject) proxy).eSetProxyURI(proxyURI);
			if (feature.isMany()) {
				List<Object> values = (List<Object>) parentObject.eGet(feature);
				if (!(values instanceof EObjectResolvingEList<?> && parentContentHandler.contains((EObjectResolvingEList<?>) values,
						proxyURI.toString()))) {
					values.add(proxy);
					if (values instanceof IReferringEList) {
						((IReferringEList) values).setReferringDest(values.size() - 1, dest);
						((IReferringEList) values).setReferringIndex(values.size() - 1, getConvertedReferenceIndexAttribute());
					}
				}
			} else {
				parentObject.eSet(feature, proxy);
				if (parentObject instanceof IReferringClass) {
					((IReferringClass) parentObject).eSetReferringDest(feature.getFeatureID(), dest);
					((IReferringClass) parentObject).eSetReferringIndex(feature.getFeatureID(), getConvertedReferenceIndexAttribute());
				}
			}
		}
		restoreParentHandler();
	}

	/**
	 * The trimmed text; a path without a leading '/' is taken relative to the package of the
	 * REFERENCE-BASE named by the BASE attribute of the element that ended, or of the default base, of
	 * the nearest package around the parent object (or, while that is not attached yet, around the
	 * parent objects of the handlers this one took over from).
	 */
	protected String getReferenceFromContent(CharArrayWriter content) {
		String reference = content.toString().trim();
		if (reference.length() > 0 && !reference.startsWith("/")) { //$NON-NLS-1$
			String basePath = null;
			for (Object handler = this; basePath == null && handler instanceof ReferenceSAXXMLHandler; handler = ((ReferenceSAXXMLHandler) handler).parentContentHandler) {
				basePath = AutosarReferenceHelper.getBasePath(((ReferenceSAXXMLHandler) handler).parentObject,
						attribs.getValue(IAutosarMetaData.BASE_ATTRIBUTE_NAME));
			}
			if (basePath != null) {
				reference = basePath + "/" + reference; //$NON-NLS-1$
			}
		}
		return reference;
	}

	/**
	 * Gives the parser back to the parent handler, which counted a level at the start tag whose end tag
	 * it never saw.
	 */
	protected void restoreParentHandler() {
		parser.setContentHandler(parentContentHandler);
		parentContentHandler.decrementLevel();
	}

	/**
	 * The INDEX attribute of the element that ended last, or null.
	 */
	protected Long getConvertedReferenceIndexAttribute() {
		String index = attribs.getValue(IAutosarMetaData.INDEX_ATTRIBUTE_NAME);
		return index == null ? null : Long.valueOf(index.trim());
	}

	/**
	 * Whether a proxy of an abstract class may stand for a reference: no AUTOSAR release handled here
	 * allows it.
	 */
	protected boolean isSupportingAbstractDest(EClass eClass) {
		return false;
	}

	/*
	 * A delegate never gets the parser's locator: the location is the parent's.
	 */
	@Override
	public String getLocation() {
		return parentContentHandler.getLocation();
	}

	@Override
	public int getLineNumber() {
		return parentContentHandler.getLineNumber();
	}

	@Override
	public int getColumnNumber() {
		return parentContentHandler.getColumnNumber();
	}
}
