package org.melvevan.aal.serialization.internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.melvevan.aal.serialization.internal.messages.Messages;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.osgi.util.NLS;
import org.eclipse.sphinx.emf.resource.XMLIntegrityException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the children of an indexed reference element on behalf of an
 * InstanceReferenceSAXXMLHandler. It takes over the parser in init and gives it back when the
 * enclosing element closes.
 */
public class IndexedReferenceSAXXMLHandler extends ReferenceSAXXMLHandler {

	/**
	 * Currently processed {@link EStructuralFeature}.
	 */
	protected EStructuralFeature eStructuralFeature = null;

	/**
	 * DEST attribute value of reference elements being processed.
	 */
	protected String typeOfDestination = ""; //$NON-NLS-1$

	/**
	 * Default constructor.
	 * 
	 * @param xmiResource
	 * @param helper
	 * @param options
	 */
	public IndexedReferenceSAXXMLHandler(XMLResource xmiResource, XMLHelper helper, Map<?, ?> options, Attributes attributes) {
		super(xmiResource, helper, options, attributes);
	}

	/**
	 * Delegates the handling to this {@link IDelegatingXMLDefaultHandler}.
	 * 
	 * @param xmlReader
	 * @param parentHandler
	 * @param newObject
	 */
	public void init(XMLReader xmlReader, InstanceReferenceSAXXMLHandler parentHandler, EAnnotation annotation,
			ExtendedMetaData extendedMetaData, String qName, EObject newObject, String typeName, EObject parentObject,
			EStructuralFeature parentStructuralFeature) {

		parser = xmlReader;
		parentContentHandler = parentHandler;
		// From here on the field parentObject is the new reference object. The parameter of the
		// same name is the instance reference, which only receives newObject.
		this.parentObject = newObject;
		this.extendedMetaData = extendedMetaData;
		enclosingElementName = typeName;

		// The new object is attached before any child is parsed, so it is in place even when no
		// child element follows.
		if (parentStructuralFeature.isMany()) {
			Collection<Object> parentOfParent = (Collection<Object>) parentObject.eGet(parentStructuralFeature);
			parentOfParent.add(newObject);
		} else {
			parentObject.eSet(parentStructuralFeature, newObject);
		}

		// This must come last, because from this call on the parser sends its events here and no
		// longer to the parent handler.
		parser.setContentHandler(this);
	}

	/**
	 * Start of reference element.
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		eStructuralFeature = extendedMetaData.getElement(parentObject.eClass(), uri, name);
		// endElement reads the DEST and BASE of this child, not of the enclosing element.
		attribs = attributes;
		// Cleared so that text from a previous child does not end up in this child's value.
		content.reset();
	}

	/**
	 * End of reference element.
	 */
	@Override
	public void endElement(String uri, String localName, String name) {
		if (eStructuralFeature != null) {
			if (eStructuralFeature.getEType() instanceof EDataType) {

				// InstanceReference refers to primitives (String, Integer)
				EDataType eType = (EDataType) eStructuralFeature.getEType();
				EFactory factory = eType.getEPackage().getEFactoryInstance();
				// The text is trimmed first, so whitespace around the value never reaches
				// createFromString.
				Object element = factory.createFromString(eType, content.toString().trim());
				parentObject.eSet(eStructuralFeature, element);
			} else {
				EObject currentFeatureValue = null;
				EFactory factory = parentContentHandler.getEFactory();
				String typeName = null;
				// Only the first DEST attribute counts, because the loop breaks there.
				for (int i = 0; i < attribs.getLength(); i++) {
					String attributeName = attribs.getQName(i);
					if (IAutosarMetaData.DEST_ATTRIBUTE_NAME.equals(attributeName)) {
						String xmlNameOfTypeToInstantiate = attribs.getValue(i);
						typeOfDestination = xmlNameOfTypeToInstantiate;
						EClassifier classifier = helper.getType(factory, xmlNameOfTypeToInstantiate);
						// An abstract or unknown DEST type is reported, and the feature's type is
						// taken below.
						if (classifier instanceof EClass && !((EClass) classifier).isAbstract()) {
							currentFeatureValue = factory.create((EClass) classifier);
							typeName = classifier.getName();
						} else {
							error(new org.eclipse.emf.ecore.xmi.ClassNotFoundException(xmlNameOfTypeToInstantiate, factory,
									getLocation(), getLineNumber(), getColumnNumber()));
						}
						break;
					}
				}
				// Without a DEST that names a concrete class, the feature's own type is created, as
				// the other reference handlers do.
				EClass featureType = (EClass) eStructuralFeature.getEType();
				if (currentFeatureValue == null && !featureType.isAbstract()) {
					currentFeatureValue = factory.create(featureType);
					typeName = featureType.getName();
				}

				// Check for empty prevention
				final String absoluteQualifiedName = getReferenceFromContent(content);
				// Empty content is reported as an error instead of being set as an empty
				// reference.
				if (absoluteQualifiedName.length() > 0 && currentFeatureValue != null) {
					URI proxyUri = AutosarURIFactory.createAutosarURI(absoluteQualifiedName, typeName);
					((InternalEObject) currentFeatureValue).eSetProxyURI(proxyUri);
					// Cleared so that the next reference does not reuse this type name.
					typeName = null;
					if (eStructuralFeature.isMany()) {
						if (parentObject.eGet(eStructuralFeature) instanceof List) {
							@SuppressWarnings("unchecked")
							Collection<Object> eList = (Collection<Object>) parentObject.eGet(eStructuralFeature);
							eList.add(currentFeatureValue);
						}
					} else {
						parentObject.eSet(eStructuralFeature, currentFeatureValue);
					}
				} else if (absoluteQualifiedName.length() == 0) {
					error(new XMLIntegrityException(
							NLS.bind(Messages.error_TypeRefElementNotLoaded, name), getLocation(), getLineNumber(),
							getColumnNumber()));
				}
				// Cleared only on the object path. After a primitive value, the feature stays set
				// until the next startElement replaces it.
				eStructuralFeature = null;
			}
		}

		// delegate handling back to parent handler in the case a trailing CX
		// element was not
		// encountered
		if (enclosingElementName.endsWith(name)) {
			restoreParentHandler();
		}
	}
}
