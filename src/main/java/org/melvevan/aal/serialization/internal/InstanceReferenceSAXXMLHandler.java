/*
 * Rebuilds an instance reference during SAX parsing. Init, or failing that the first startElement,
 * creates the instance reference object. Each child's startElement resolves the child's feature
 * and creates a value typed by its DEST attribute or by the feature type. The matching endElement
 * turns the child's text into a proxy URI set on the instance reference. Children stereotyped as
 * indexed references go to a nested IndexedReferenceSAXXMLHandler, which becomes the parser's
 * content handler. When the instance reference's own closing tag arrives, the object is added to
 * or set on parentFeature of parentObject. The fields eStructuralFeature, currentFeatureValue,
 * typeName and typeOfDestination carry one child's state from its start to its end.
 */
package org.melvevan.aal.serialization.internal;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.xerces.util.XMLAttributesImpl;
import org.apache.xerces.xni.QName;
import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.melvevan.aal.common.util.AutosarTaggedValues;
import org.melvevan.aal.common.util.IReferringClass;
import org.melvevan.aal.common.util.IReferringEList;
import org.melvevan.aal.serialization.internal.messages.Messages;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.osgi.util.NLS;
import org.eclipse.sphinx.emf.resource.XMLIntegrityException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This SAXXMLHandler processes an instance reference element. It creates the instance reference object, turns each
 * reference sub element into a proxy set on that object (delegating indexed references to an
 * {@link IndexedReferenceSAXXMLHandler}) and finally sets the instance reference on the parent object.
 */
public class InstanceReferenceSAXXMLHandler extends ReferenceSAXXMLHandler implements IDelegatingXMLDefaultHandler {

	/**
	 * Currently processed {@link EStructuralFeature}.
	 */
	protected EStructuralFeature eStructuralFeature = null;

	/**
	 * The InstanceReference to be restored.
	 */
	protected EObject instanceReference = null;

	/**
	 * Feature of parentObject that receives the finished instance reference. It is set once in the
	 * constructor and also gives the type and the closing element name of the instance reference.
	 */
	protected EStructuralFeature parentFeature = null;

	/**
	 * DEST attribute value of reference elements being processed.
	 */
	protected String typeOfDestination = ""; //$NON-NLS-1$

	/**
	 * Value created in startElement for the current child, which endElement turns into a proxy.
	 * Null means the child is skipped.
	 */
	protected EObject currentFeatureValue = null;

	/**
	 * Local name of the tag that closes the instance reference; endElement compares closing names
	 * with it to know when to attach the object to parentObject.
	 */
	private String instanceReferenceQName;

	private String typeName = null;

	/**
	 * Copy of the opening element's attributes, taken in the constructor because SAX only
	 * guarantees an Attributes object during the callback that received it. They are applied later
	 * to the object created in init or startElement.
	 */
	private XMLAttributesImpl instanceReferenceAttributes;

	/**
	 * Default constructor.
	 * 
	 * @param xmiResource
	 * @param helper
	 * @param options
	 */
	public InstanceReferenceSAXXMLHandler(XMLResource xmiResource, XMLHelper helper, Map<?, ?> options, EStructuralFeature feature, Attributes attributes) {
		super(xmiResource, helper, options, attributes);
		parentFeature = feature;
		cacheInstanceReferenceAttribs(attributes);
	}

	/**
	 * Delegates the handling to this {@link IDelegatingXMLDefaultHandler}.
	 * 
	 * @param reader
	 * @param parentHandler
	 * @param parentObject
	 */
	@Override
	public void init(XMLReader reader, IDelegatingXMLDefaultHandler parentHandler, EObject parentObject, ExtendedMetaData extendedMetaData,
			String typeName) {
		super.init(reader, parentHandler, parentObject, extendedMetaData, typeName);
		// Creating the object here lets the first child's startElement find it already in place.
		createInstanceReference(typeName);
	}

	/**
	 * Start of reference element.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		// Drops a namespace prefix, so "ns:CHILD" becomes "CHILD", and feature lookups and name
		// comparisons work on local names.
		int index = qName.indexOf(':', 0);
		if (index != -1) {
			qName = qName.substring(index + 1);
		}
		// Covers the case where creation in init left the field null; the child's name is then
		// tried as the type name for an abstract parent feature.
		if (instanceReference == null) {
			createInstanceReference(qName);
		}
		// endElement reads the DEST, INDEX and BASE of this child, not of the enclosing element.
		attribs = attributes;
		// Clears earlier text so endElement reads only this child's content.
		content.reset();
		if (instanceReference != null) {
			// Re-applies the cached opening-element attributes at each child start, so xmi:id,
			// href and feature attributes land on the instance reference.
			handleInstanceReferenceAttribs(instanceReference);
			eStructuralFeature = extendedMetaData.getElement(instanceReference.eClass(), namespaceURI, qName);
		}

		// Fallback when the feature cannot be resolved directly: let the parent handler derive it from the skipped
		// enclosing element and create the instance reference on the resulting grand parent object
		if ((instanceReference == null || eStructuralFeature == null)) {
			List<EStructuralFeature> features = parentContentHandler.createFeatureFromSkippedElement(enclosingElementName, parentObject);
			// Only a result of exactly two features is used. Index 0 is the grandparent feature on
			// parentObject, and index 1 is the instance-reference feature on the object it holds.
			// Any other result leaves eStructuralFeature null, and the child is ignored.
			if (features != null && features.size() == 2) {
				eStructuralFeature = features.get(1);
				EStructuralFeature grandParentFeature = features.get(0);

				if (grandParentFeature.isMany()) {
					@SuppressWarnings("unchecked")
					List<EObject> values = (List<EObject>) parentObject.eGet(grandParentFeature);
					// For a many-valued grandparent feature, the last entry in the list is taken
					// as the object of the skipped element.
					parentObject = values.get(values.size() - 1);
				} else {
					parentObject = (EObject) parentObject.eGet(grandParentFeature);
				}
				EClass instanceReferenceClass = (EClass) eStructuralFeature.getEType();
				instanceReference = instanceReferenceClass.getEPackage().getEFactoryInstance().create(instanceReferenceClass);
				handleInstanceReferenceAttribs(instanceReference);
				// On this path the instance reference is set on the new parent right away, while
				// the normal path attaches it in endElement.
				parentObject.eSet(eStructuralFeature, instanceReference);
				eStructuralFeature = extendedMetaData.getElement(instanceReference.eClass(), namespaceURI, qName);
			}
		}
		
		if (eStructuralFeature != null) {

			boolean hasInstantiatedCurrentFeatureValue = false;
			EFactory factory = parentContentHandler.getEFactory();

			// The stereotype detail on the feature's type picks the path. "indexedRef", compared
			// ignoring case, delegates to a nested handler. Anything else, including a missing
			// annotation, reads DEST and BASE here.
			EAnnotation annotation = eStructuralFeature.getEType().getEAnnotation(IAutosarMetaData.AUTOSAR_STEREOTYPE_SOURCE);
			String stereotype = null;
			if (annotation != null && annotation.getDetails() != null) {
				stereotype = annotation.getDetails().get(IAutosarMetaData.AUTOSAR_STEREOTYPE);
			}

			if (!IAutosarMetaData.AUTOSAR_INDEXED_REFERENCE.equalsIgnoreCase(stereotype)) {
				for (int i = 0; i < attributes.getLength(); i++) {
					String name = attributes.getQName(i);
					if (IAutosarMetaData.DEST_ATTRIBUTE_NAME.equals(name)) {
						// Each DEST attribute resets the previous choice, and the loop does not
						// stop, so with repeated DEST attributes the last one wins.
						currentFeatureValue = null;
						typeName = null;

						String xmlNameOfTypeToInstantiate = attributes.getValue(i);
						typeOfDestination = xmlNameOfTypeToInstantiate;
						EClassifier destClassifier = helper.getType(factory, xmlNameOfTypeToInstantiate);

						// Use the XML name of the resolved destination type
						if (destClassifier instanceof EClass) {
							typeOfDestination = helper.getName(destClassifier);
						}

						EClassifier featClassifier = eStructuralFeature.getEType();
						boolean areDestAndFeatTypesCompatible = false;
						if (featClassifier instanceof EClass && destClassifier instanceof EClass) {
							EClass featType = (EClass) featClassifier;
							EClass destType = (EClass) destClassifier;
							// Compatible means the feature's type is the DEST class or one of its
							// supertypes. An incompatible DEST only warns, but no value is created
							// from it, so the feature's own type is tried below.
							areDestAndFeatTypesCompatible = featType.isSuperTypeOf(destType);
							if (!areDestAndFeatTypesCompatible) {
								warning(new XMLIntegrityException(
										NLS.bind(Messages.warn_DestAndFeatureTypesNotCompatible, new Object[] { destType.getName(),
												eStructuralFeature.getName(), featType.getName() }), getLocation(), getLineNumber(),
										getColumnNumber()));
							}
						}

						// Accept concrete destination obviously
						if (destClassifier instanceof EClass && !AutosarReferenceHelper.isAbstract((EClass) destClassifier)) {
							if (areDestAndFeatTypesCompatible) {
								currentFeatureValue = factory.create((EClass) destClassifier);
								hasInstantiatedCurrentFeatureValue = true;
								typeName = destClassifier.getName();
								// Reached when a class passes AutosarReferenceHelper.isAbstract
								// but is abstract in Ecore. This is reported as an error unless
								// isSupportingAbstractDest accepts the class.
								if (((EClass) destClassifier).isAbstract() && !isSupportingAbstractDest((EClass) destClassifier)) {
									String msg = NLS.bind(Messages.error_NoSupportForAbstractDest, new String[] {
											eStructuralFeature.getEContainingClass().getName(), eStructuralFeature.getName(),
											xmlNameOfTypeToInstantiate });
									error(new XMLIntegrityException(msg, getLocation(), getLineNumber(), getColumnNumber()));
								}
							}
						} else {
							// A DEST that names no class, or one rejected by
							// AutosarReferenceHelper.isAbstract, is reported. The feature-type
							// fallback below may still create a value.
							error(new org.eclipse.emf.ecore.xmi.ClassNotFoundException(xmlNameOfTypeToInstantiate, factory,
									getLocation(), getLineNumber(), getColumnNumber()));
						}
					} else if (IAutosarMetaData.BASE_ATTRIBUTE_NAME.equals(name)) {
						baseName = attribs.getValue(i);
					}
				}

			} else {

				// Indexed references always use the feature's own type. The nested handler's init
				// adds this value to the instance reference and makes the nested handler the
				// parser's content handler.
				currentFeatureValue = factory.create((EClass) eStructuralFeature.getEType());
				typeName = eStructuralFeature.getEType().getName();
				hasInstantiatedCurrentFeatureValue = true;
				
				IndexedReferenceSAXXMLHandler indexedReferenceSAXXMLHandler = new IndexedReferenceSAXXMLHandler(xmlResource, helper,
						xmlResource.getDefaultLoadOptions(), attributes);

				// Apply the element's attributes to the new reference object
				handleObjectAttribs(currentFeatureValue);

				// qName serves both as the element name and as the enclosing name whose end tag
				// makes the nested handler give control back. instanceReference and
				// eStructuralFeature tell it where to add the value.
				indexedReferenceSAXXMLHandler.init(parser, this, annotation, extendedMetaData, qName, currentFeatureValue, qName,
						instanceReference, eStructuralFeature);
			}

			// Fallback when no DEST produced a value. The feature's type is created if
			// AutosarReferenceHelper.isAbstract accepts it, with the same abstract-destination
			// check as above.
			if (!hasInstantiatedCurrentFeatureValue) {

				EClassifier classifier = eStructuralFeature.getEType();
				if (classifier instanceof EClass && !AutosarReferenceHelper.isAbstract((EClass) classifier)) {
					currentFeatureValue = factory.create((EClass) classifier);
					hasInstantiatedCurrentFeatureValue = true;
					typeName = classifier.getName();

					if (((EClass) classifier).isAbstract() && !isSupportingAbstractDest((EClass) classifier)) {
						String msg = NLS.bind(Messages.error_NoSupportForAbstractDest, new String[] {
								eStructuralFeature.getEContainingClass().getName(), eStructuralFeature.getName(),
								((EClass) classifier).getName() });
						error(new XMLIntegrityException(msg, getLocation(), getLineNumber(), getColumnNumber()));
					}
				}

			}

			// Nothing could be created, so clearing eStructuralFeature makes endElement skip this
			// child.
			if (currentFeatureValue == null) {
				eStructuralFeature = null;
				return;
			}

			// Fix up the instance reference qname when it matches the name of the reference feature
			if (instanceReferenceQName != null && instanceReferenceQName.equals(helper.getName(eStructuralFeature))) {
				instanceReferenceQName = helper.getQName(parentFeature);
			}

		} else {
			currentFeatureValue = null;
		}

	}

	/**
	 * End of reference element.
	 */
	@Override
	public void endElement(String uri, String localName, String name) {
		// Strips the prefix as startElement does, so comparisons with instanceReferenceQName and
		// enclosingElementName use local names.
		int index = name.indexOf(':', 0);
		if (index != -1) {
			name = name.substring(index + 1);
		}
		if (eStructuralFeature != null) {

			// Check for empty prevention
			final String absoluteQualifiedName = getReferenceFromContent(content);
			// With empty content the created value is dropped without an error, while the indexed
			// handler reports an error in that case.
			if (absoluteQualifiedName.length() > 0) {
				// The proxy URI joins the reference path with typeName, the class name chosen in
				// startElement. typeName is then cleared so it cannot carry over to the next
				// child.
				URI proxyUri = AutosarURIFactory.createAutosarURI(absoluteQualifiedName, typeName);
				((InternalEObject) currentFeatureValue).eSetProxyURI(proxyUri);
				typeName = null;
				if (eStructuralFeature.isMany()) {
					if (instanceReference.eGet(eStructuralFeature) instanceof List) {
						@SuppressWarnings("unchecked")
						Collection<Object> eList = (Collection<Object>) instanceReference.eGet(eStructuralFeature);
						eList.add(currentFeatureValue);
						// Lists and classes that record referring data also store the DEST name
						// and the converted INDEX attribute. The key is the position just added
						// for a list, or the feature ID for a single-valued feature.
						if (eList instanceof IReferringEList) {
							((IReferringEList) eList).setReferringDest(eList.size() - 1, typeOfDestination);
							((IReferringEList) eList).setReferringIndex(eList.size() - 1, getConvertedReferenceIndexAttribute());
						}
					}
				} else {
					instanceReference.eSet(eStructuralFeature, currentFeatureValue);
					if (instanceReference instanceof IReferringClass) {
						((IReferringClass) instanceReference).eSetReferringDest(eStructuralFeature.getFeatureID(), typeOfDestination);
						((IReferringClass) instanceReference).eSetReferringIndex(eStructuralFeature.getFeatureID(),
								getConvertedReferenceIndexAttribute());
					}
				}
			}
			eStructuralFeature = null;
		}
		// Only the instance reference's own closing tag attaches it. A failure while setting or
		// adding is reported as an error, not rethrown. A dedicated message is used when the
		// parent is an AnyType holding unknown content.
		if (instanceReference != null && instanceReferenceQName.equals(name)) {
			try {
				if (parentFeature.isMany()) {
					if (parentObject.eGet(parentFeature) instanceof List) {
						@SuppressWarnings("unchecked")
						Collection<Object> eList = (Collection<Object>) parentObject.eGet(parentFeature);
						eList.add(instanceReference);
					}
				} else {
					parentObject.eSet(parentFeature, instanceReference);
				}
			} catch (Exception ex) {
				if (parentObject instanceof AnyType) {
					error(new XMLIntegrityException(NLS.bind(Messages.error_UnableToRecordUnknownInstanceReference, parentFeature.getName()),
							getLocation(), getLineNumber(), getColumnNumber()));
				} else {
					error(new XMIException(ex, getLocation(), getLineNumber(), getColumnNumber()));
				}
			}
			// Clearing the field lets a later startElement on this handler create a fresh instance
			// reference.
			instanceReference = null;
		}

		// delegate handling back to parent handler in the case a trailing CX
		// element was not
		// encountered
		if (enclosingElementName.endsWith(name)) {
			restoreParentHandler();
		}
	}

	/**
	 * Uses parentFeature's type, or, when that type is abstract, the class found for the given XML
	 * type name. If creation throws IllegalArgumentException, the field keeps its previous value.
	 * The closing name comes from tagged values, falling back to the feature's qualified name.
	 */
	protected void createInstanceReference(String typeName) {

		EClass eClass = (EClass) parentFeature.getEType();
		if (eClass.isAbstract()) {
			EFactory factory = parentContentHandler.getEFactory();
			EClassifier classifier = helper.getType(factory, typeName);
			if (classifier instanceof EClass) {
				eClass = (EClass) classifier;
			}
		}
		
		try {
			instanceReference = eClass.getEPackage().getEFactoryInstance().create(eClass);
		} catch (IllegalArgumentException exception) {
			// Class cannot be instantiated; the instance reference stays unset
		}

		instanceReferenceQName = AutosarTaggedValues.get(parentFeature).xmlName;
		if (instanceReferenceQName == null) {
			instanceReferenceQName = helper.getQName(parentFeature);
		}
	}
	
	/**
	 * Each copied QName gets the attribute's qualified name as both local part and raw name, so
	 * later getQName calls return the name as written, such as "xmi:id".
	 */
	private void cacheInstanceReferenceAttribs(Attributes attributes) {
		instanceReferenceAttributes = new XMLAttributesImpl();
		int size = attributes.getLength();
		for (int i = 0; i < size; i++) {
			 instanceReferenceAttributes.addAttribute(new QName(null, attributes.getQName(i), attributes.getQName(i), attributes.getURI(i)), attributes.getType(i),
			  attributes.getValue(i));
		}
	}
	
	/**
	 * xmi:id sets the resource ID. The href attribute becomes a proxy unless an unknown feature is
	 * being recorded on an AnyType. Other attributes are set as feature values, skipping
	 * xsi-namespace or xmlns names and names in notFeatures. Without a cached copy, the method
	 * does nothing.
	 */
	private void handleInstanceReferenceAttribs(EObject obj) {		
		if (instanceReferenceAttributes != null) {
			InternalEObject internalEObject = (InternalEObject) obj;

			int size = instanceReferenceAttributes.getLength();

			for (int i = 0; i < size; i++) {
				String name = instanceReferenceAttributes.getQName(i);
				if (name.equals("xmi:id")) { //$NON-NLS-1$
					xmlResource.setID(internalEObject, instanceReferenceAttributes.getValue(i));
				} else if (name.equals(hrefAttribute) && (!recordUnknownFeature || types.peek() != UNKNOWN_FEATURE_TYPE || obj.eClass() != anyType)) {
					handleProxy(internalEObject, instanceReferenceAttributes.getValue(i));
				} else if (isNamespaceAware) {
					String namespace = instanceReferenceAttributes.getURI(i);
					if (!ExtendedMetaData.XSI_URI.equals(namespace) && !notFeatures.contains(name)) {
						setAttribValue(obj, name, instanceReferenceAttributes.getValue(i));
					}
				} else {
					if (!name.startsWith("xmlns") && !notFeatures.contains(name)) { //$NON-NLS-1$
						setAttribValue(obj, name, instanceReferenceAttributes.getValue(i));
					}
				}
			}
			return;
		}		

	}
	

	/**
	 * Callbacks used by handlers nested under this one. Level counting is ignored, contains always
	 * reports false, no features are derived from skipped elements, and the factory comes from
	 * this handler's own parent.
	 */
	@Override
	public void decrementLevel() {
		// Do nothing
	}

	@Override
	public boolean contains(EObjectResolvingEList<?> currentReferenceList, String proxyURI) {
		return false;
	}

	@Override
	public List<EStructuralFeature> createFeatureFromSkippedElement(String localName, EObject grandParent) {
		return null;
	}

	@Override
	public EFactory getEFactory() {
		return parentContentHandler.getEFactory();
	}
}
