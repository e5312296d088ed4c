/*
 * Loads AUTOSAR XML into EMF model objects as a SAX handler built on ExtendedSAXXMLHandler2.
 * startElement tracks nesting depth, runs the registered XML rules and sends elements whose names
 * end in "-IREFS", "-IREF", "-TREF" or "-REF" to fresh delegate handlers; those delegates get the
 * parser's XML reader and this handler. Other elements go through the inherited stack machinery,
 * with hooks that resolve names through composite-property paths and role wrappers. The handler
 * keeps shared state for this: the depth counter, the parallel deferred-reference lists, the
 * deferred role-wrapper attribute and a map of intermediate objects built per parent. endElement
 * unwinds all of it. defineFactoryFromPackage and setParser have to be called before parsing,
 * since several paths dereference the factory and the parser.
 */
package org.melvevan.aal.serialization.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.parsers.SAXParser;

import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.melvevan.aal.common.util.AutosarTaggedValues;
import org.melvevan.aal.serialization.internal.messages.Messages;
import org.melvevan.aal.serialization.internal.util.AutosarPersistenceRules;
import org.melvevan.aal.serialization.internal.util.AutosarXMLRuleRegistry;
import org.melvevan.eel.serialization.EStructuralFeatureDescriptor;
import org.melvevan.eel.serialization.ExtendedSAXXMLHandler2;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLHandler;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.osgi.util.NLS;
import org.eclipse.sphinx.emf.metamodel.IMetaModelDescriptor;
import org.eclipse.sphinx.emf.metamodel.MetaModelDescriptorRegistry;
import org.eclipse.sphinx.emf.resource.XMLIntegrityException;
import org.eclipse.sphinx.emf.util.EObjectUtil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AutosarSAXXMLHandler extends ExtendedSAXXMLHandler2 implements IDelegatingXMLDefaultHandler {

	/**
	 * Joins prefix and local name in getTypeQName, e.g. prefix "p" and name "X" give "p:X".
	 */
	private static final String QNAME_SEPARATOR = ":"; //$NON-NLS-1$

	/**
	 * Lazy cache for getDescendants, from a class to its strict subtypes in the factory's package;
	 * it is filled once per class for each handler instance.
	 */
	protected Map<EClass, List<EClass>> descendantsForClass = new HashMap<EClass, List<EClass>>();

	/**
	 * Passed to AutosarTaggedValues.get and the AutosarPersistenceRules checks so tagged values
	 * are worked out once per model element; weak keys do not keep metamodel elements alive.
	 */
	protected Map<EModelElement, AutosarTaggedValues> taggedValuesCache = new WeakHashMap<EModelElement, AutosarTaggedValues>();

	/**
	 * Parallel to deferredReferenceLevels: entry i is a deferred wrapper reference and entry i
	 * there is the depth it was deferred at. Both lists are added to together in
	 * handleContainmentOrProxyResolvingOrUnspecifiedFeature and removed from together in
	 * endElement, so their sizes must stay equal.
	 */
	protected List<EReference> deferredReferences = new ArrayList<EReference>();
	protected List<Integer> deferredReferenceLevels = new ArrayList<Integer>();

	/**
	 * Many-valued attribute whose role-wrapper element is being skipped; the name is its plural
	 * XML name and the level counts nested wrappers of that name still to be closed.
	 */
	protected EAttribute deferredAttribute = null;
	protected String deferredAttributeName;
	protected int deferredAttributeLevel;

	/**
	 * Depth of the element currently open; a start tag raises it before any lookup, so "level - 1"
	 * is the depth of the parent element.
	 */
	protected int level = 0;

	/**
	 * Each reference element replaces the matching field with a new delegate; earlier instances
	 * are not reused.
	 */
	protected InstanceReferenceSAXXMLHandler instanceReferenceHandler = null;
	protected TypeReferenceSAXXMLHandler typeReferenceHandler = null;
	protected ElementReferenceSAXXMLHandler elementReferenceHandler = null;
	protected UnknownReferenceSAXXMLHandler unknownReferenceHandler = null;
	/**
	 * Supplies the XML reader given to every delegate's init; reference elements fail if setParser
	 * was not called first.
	 */
	protected SAXParser parser;

	/**
	 * The reference list that was last passed to {@link #contains(EObjectResolvingEList, String)}.
	 */
	protected EObjectResolvingEList<?> latestReferenceList = null;
	/**
	 * Set of proxy URIs already seen for the latest reference list.
	 */
	protected Set<String> containedURIs = new HashSet<String>();
	/**
	 * Set only by defineFactoryFromPackage and null until then; getDescendants,
	 * applyModelObjectPath and createFeatureFromSkippedElement dereference it without checking.
	 */
	private EFactory factory;

	/**
	 * Keyed by object identity; for a parent object it holds the stack of intermediate objects
	 * built by applyModelObjectPath, with the deepest object on top. An entry is removed when its
	 * object is popped in endElement.
	 */
	private Map<EObject, XMLHandler.MyEObjectStack> fLastUnserializedDescendants = new IdentityHashMap<EObject, XMLHandler.MyEObjectStack>();

	/**
	 * Makes sure APPLY_RESOURCE_HANDLER is put into the default load options only once, at the
	 * first ADMIN-DATA element.
	 */
	private boolean applyResourceHandlerFlag = false;

	public AutosarSAXXMLHandler(XMLResource xmiResource, XMLHelper helper, Map<?, ?> options) {
		super(xmiResource, helper, options);
	}

	@Override
	public boolean contains(EObjectResolvingEList<?> currentReferenceList, String proxyURI) {
		boolean result = false;
		if (currentReferenceList == latestReferenceList) {
			// Set.add returns false when the URI is already present, so the result is true for a
			// repeat.
			result = !containedURIs.add(proxyURI);
		} else {
			latestReferenceList = currentReferenceList;
			containedURIs.clear();
			containedURIs.add(proxyURI);
		}
		return result;
	}

	/**
	 * Must run before parsing, because getEFactory returns this field and it stays null otherwise.
	 */
	public void defineFactoryFromPackage(EPackage ePackage) {
		factory = ePackage.getEFactoryInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EFactory getEFactory() {
		return factory;
	}

	/*
	 * We need public access to these methods from the delegate SAX Handlers
	 */
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocation() {
		return super.getLocation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getLineNumber() {
		return super.getLineNumber();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnNumber() {
		return super.getColumnNumber();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Raised before dispatch so that extendedGetFeature and the deferral logic compare against
		// the depth of the element now starting; endElement lowers it again, even for skipped
		// wrapper end tags.
		level++;

		// Only the first ADMIN-DATA element puts the option; the flag keeps later ones from
		// writing it again.
		if (!applyResourceHandlerFlag && "ADMIN-DATA".equals(qName)) { //$NON-NLS-1$
			xmlResource.getDefaultLoadOptions().put("APPLY_RESOURCE_HANDLER", Boolean.TRUE); //$NON-NLS-1$
			applyResourceHandlerFlag = true;
		}

		// Check for known "Bad Smells" in the AUTOSAR XML
		List<AutosarXMLRuleRegistry.AutosarXMLRule> rulesForQName = AutosarXMLRuleRegistry.INSTANCE.getRules(qName);
		// A rule returns a diagnostic or null; each diagnostic is added to the resource errors and
		// parsing goes on.
		for (AutosarXMLRuleRegistry.AutosarXMLRule rule : rulesForQName) {
			Resource.Diagnostic diag = rule.run(xmlResource, uri, localName, qName, attributes, locator);
			if (diag != null) {
				xmlResource.getErrors().add(diag);
			}
		}

		// The name suffix picks the delegate, and the four suffixes cannot overlap. A "-REF" name
		// that names a classifier in the factory's package is parsed as an ordinary element,
		// except "SW-VARIABLE-REF", which always goes to handleElementReference. Example: "X-REF"
		// with no such classifier goes to handleElementReference.
		if (qName.endsWith("-IREFS")) { //$NON-NLS-1$
			handleInstanceReferences(uri, qName, attributes);
		} else if (qName.endsWith("-IREF")) { //$NON-NLS-1$
			handleInstanceReference(uri, qName, attributes);
		} else if (qName.endsWith("-TREF")) { //$NON-NLS-1$
			handleTypeReference(uri, qName, attributes);
		} else if (qName.endsWith("-REF") && ("SW-VARIABLE-REF".equals(qName) || !isEClassifier(qName))) { //$NON-NLS-1$ //$NON-NLS-2$
			handleElementReference(uri, localName, qName, attributes);
		} else {
			super.startElement(uri, localName, qName, attributes);
		}

		// Text gathered before this start tag goes into the current mixed target if there is one;
		// otherwise it is dropped so it cannot join a later value.
		if (text != null && text.length() > 0) {
			if (mixedTargets.peek() != null) {
				handleMixedText();
			} else {
				text = null;
			}
		}
	}

	/**
	 * Returns false when there is no extended metadata or no factory; otherwise it looks up qName
	 * as a type name in the factory's package.
	 */
	private boolean isEClassifier(String qName) {
		EClassifier typeForQName = null;
		EFactory eFactory = getEFactory();
		if (extendedMetaData != null && eFactory != null) {
			EPackage ePackage = eFactory.getEPackage();
			typeForQName = extendedMetaData.getType(ePackage, qName);
		}
		if (typeForQName != null) {
			return true;
		}
		return false;
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		// Lowered first so that every path below, including the early return for a skipped
		// wrapper, leaves the depth balanced.
		level--;

		// Closes a skipped role wrapper. Each nested occurrence counted in extendedGetFeature uses
		// up one matching end tag, and the outermost one clears the deferral. Example: with level
		// 1, the first end tag drops it to 0 and the second clears the field. No stacks are popped
		// on this path.
		if (deferredAttribute != null && name.equals(deferredAttributeName)) {
			// Consume deferred element
			if (deferredAttributeLevel > 0) {
				deferredAttributeLevel--;
			} else {
				deferredAttribute = null;
				deferredAttributeName = null;
				deferredAttributeLevel = 0;
			}
			return;
		}

		elements.pop();

		Object type = null;
		// Last deferred reference, or null when none is deferred.
		EReference deferredReference = (deferredReferences.size() - 1) < 0 ? null : deferredReferences
				.get(deferredReferences.size() - 1);
		// Compares only the local name against the deferred reference's XML name, so the depth is
		// not checked when the wrapper closes.
		if (deferredReferences.size() > 0 && localName.equals(extendedMetaData.getName(deferredReference))) {
			if (text != null && text.length() > 0 && mixedTargets.peek() != null) {
				handleMixedText();
			}
			// Removes the wrapper from both parallel lists and pops the null mixed target pushed
			// when it was deferred.
			deferredReferences.remove(deferredReferences.size() - 1);
			deferredReferenceLevels.remove(deferredReferenceLevels.size() - 1);
			mixedTargets.pop();
			type = types.peek();

			// The text becomes the value of the top type's feature. When the popped object cannot
			// hold that feature, the top of its intermediate-object stack is used instead and its
			// map entry is dropped. The popped object is pushed back afterwards so the object
			// stack keeps its depth.
			if (type instanceof EStructuralFeature && isTextFeatureValue(type)) {
				EObject eObject = objects.pop();
				EObject toPushBack = eObject;

				// ignoring spaces between the feature and the object
				if (eObject == null) {
					eObject = objects.peek();
				}
				EStructuralFeature feature = (EStructuralFeature) type;
				if (!feature.getContainerClass().isInstance(eObject)) {
					MyEObjectStack lastUnserializedDescendantStack = fLastUnserializedDescendants.get(eObject);
					EObject lastUnserializedDescendant = lastUnserializedDescendantStack != null ? lastUnserializedDescendantStack.peek() : null;
					fLastUnserializedDescendants.remove(eObject);
					eObject = lastUnserializedDescendant;
				}

				setFeatureValue(eObject, feature, text == null ? null : text.toString());

				objects.push(toPushBack);

				text = null;
			}
			// Keeps the OBJECT_TYPE branch below from running for the wrapper element itself.
			type = ERROR_TYPE;
		} else {
			type = types.pop();
		}
		// When the object is popped, its intermediate-object entry goes as well, so it cannot
		// redirect later lookups.
		if (type == OBJECT_TYPE)
		{
			if (text == null) {
				EObject eObject = objects.pop();
				fLastUnserializedDescendants.remove(eObject);
				mixedTargets.pop();
			} else {
				EObject eObject = objects.pop();
				fLastUnserializedDescendants.remove(eObject);
				// Text is treated as mixed content only if there is a mixed target and the object
				// is attached: it has a container, the document root is suppressed, or unknown
				// features are recorded and the object is an extension or sits directly in a
				// resource. Otherwise non-empty text is taken as a reference literal and, after
				// trimming, turns the object into a proxy.
				if (mixedTargets.peek() != null
						&& (eObject.eContainer() != null
								|| suppressDocumentRoot
								|| recordUnknownFeature
								&& (eObjectToExtensionMap.containsValue(eObject) || ((InternalEObject) eObject)
										.eDirectResource() != null))) {
					handleMixedText();
					mixedTargets.pop();
				} else {
					if (text.length() != 0) {
						handleProxy((InternalEObject) eObject, text.toString().trim());
					}
					mixedTargets.pop();
					text = null;
				}
			}
		} else if (isIDREF) {
			objects.pop();
			mixedTargets.pop();
			if (text != null) {
				setValueFromId(objects.peek(), (EReference) type, text.toString());
				text = null;
			}
			isIDREF = false;
		} else if (isTextFeatureValue(type)) {
			EObject eObject = objects.pop();
			mixedTargets.pop();

			// ignoring spaces between the feature and the object
			if (eObject == null) {
				eObject = objects.peek();
			}

			EStructuralFeature feature = (EStructuralFeature) type;
			if (feature != null) {
				if (!feature.getContainerClass().isInstance(eObject)) {
					MyEObjectStack lastUnserializedDescendantStack = fLastUnserializedDescendants.get(eObject);
					EObject lastUnserializedDescendant = lastUnserializedDescendantStack != null ? lastUnserializedDescendantStack.peek() : null;
					fLastUnserializedDescendants.remove(eObject);
					eObject = lastUnserializedDescendant;
				}
				if (!eObject.eIsSet(feature) || feature.isMany()) {
					setFeatureValue(eObject, feature, text == null ? null : text.toString());
				}
			}
			text = null;
		}
		// A simple feature has an extra frame on the type, object and mixed-target stacks, and it
		// is popped here.
		if (isSimpleFeature) {
			types.pop();
			EObject eObject = objects.pop();
			fLastUnserializedDescendants.remove(eObject);
			mixedTargets.pop();
			isSimpleFeature = false;
		}
		// Drops the namespace prefix context of the element being closed.
		helper.popContext(prefixesToFactories);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void decrementLevel() {
		level--;
	}

	/**
	 * @param parser
	 *            the parser to set
	 */
	public void setParser(SAXParser parser) {
		this.parser = parser;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<EStructuralFeature> createFeatureFromSkippedElement(String localName, EObject grandParent) {
		if (localName == null) {
			return null;
		}

		EReference parentReference = null;
		EReference childReference = null;

		List<EReference> allGrandParentReferences = grandParent.eClass().getEAllReferences();
		for (int referenceIndex = allGrandParentReferences.size() - 1; referenceIndex >= 0; --referenceIndex) {
			EReference candidateParentReference = allGrandParentReferences.get(referenceIndex);
			if (AutosarPersistenceRules.isCompositePropertyRepresentation0016(taggedValuesCache,
					candidateParentReference)) {
				for (EReference candidateChildReference : candidateParentReference.getEReferenceType()
						.getEAllReferences()) {
					if (localName.equals(helper.getQName(candidateChildReference))) {
						childReference = candidateChildReference;
						break;
					}
				}
				if (childReference == null) {
					// For descendants only their own references are checked, since inherited ones
					// were already covered by getEAllReferences of the base type.
					for (EClass descendant : getDescendants(candidateParentReference.getEReferenceType())) {
						for (EReference candidateChildReference : descendant.getEReferences()) {
							if (localName.equals(helper.getQName(candidateChildReference))) {
								childReference = candidateChildReference;
								break;
							}
						}
						if (childReference != null) {
							break;
						}
					}
				}
			} else if (AutosarPersistenceRules.isCompositePropertyRepresentation0012(taggedValuesCache,
					candidateParentReference)) {
				for (EReference candidateChildReference : candidateParentReference.getEReferenceType()
						.getEAllReferences()) {
					if (localName.equals(helper.getQName(candidateChildReference))) {
						childReference = candidateChildReference;
						break;
					}
				}
				if (childReference == null) {
					for (EClass descendant : getDescendants(candidateParentReference.getEReferenceType())) {
						for (EReference candidateChildReference : descendant.getEReferences()) {
							if (localName.equals(helper.getQName(candidateChildReference))) {
								childReference = candidateChildReference;
								break;
							}
						}
						if (childReference != null) {
							break;
						}
					}
				}
			}
			if (childReference != null) {
				parentReference = candidateParentReference;
				break;
			}
		}

		if (parentReference != null && childReference != null) {
			Object parent = grandParent.eGet(parentReference);
			// A new intermediate object of the child reference's declaring class is created when
			// the value is unset or a list; an existing single value is reused and set again.
			if ((childReference.eContainer() instanceof EClass && parent == null) || (parent instanceof EList<?>)) {
				parent = getEFactory().create((EClass) childReference.eContainer());
			}
			if (parentReference.isMany()) {
				@SuppressWarnings("unchecked")
				List<Object> objects = (List<Object>) grandParent.eGet(parentReference);
				objects.add(parent);
			} else {
				grandParent.eSet(parentReference, parent);
			}
			// The order matters: handleElementReference expects exactly two entries, with the
			// parent at index 0 and the child at index 1.
			List<EStructuralFeature> result = new ArrayList<EStructuralFeature>();
			result.add(parentReference);
			result.add(childReference);
			return result;
		}
		return null;
	}

	/**
	 * Returns the first many-valued attribute, inherited ones included, whose tagged values mark a
	 * role wrapper and whose plural XML name equals name. Null, empty or unmatched input gives
	 * null.
	 */
	protected EAttribute findAttributeFromRoleWrapperName(String name, EObject eObject) {
		if (eObject == null || name == null || name.length() == 0) {
			return null;
		}

		for (EAttribute attribute : eObject.eClass().getEAllAttributes()) {
			if (attribute.isMany()) {
				AutosarTaggedValues taggedValues = AutosarTaggedValues.get(taggedValuesCache, attribute);
				if (taggedValues.isRoleWrapperElement) {
					if (name.equals(taggedValues.xmlNamePlural)) {
						return attribute;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Collects strict subtypes, indirect ones included, but only from the factory's own package,
	 * and caches the list; classes in other packages are never included.
	 */
	protected List<EClass> getDescendants(EClass eClass) {
		List<EClass> descendants = descendantsForClass.get(eClass);
		if (descendants == null) {
			descendants = new ArrayList<EClass>();

			EPackage theAutosarPackage = getEFactory().getEPackage();
			for (EClassifier eClassifier : theAutosarPackage.getEClassifiers()) {
				if (eClassifier instanceof EClass && (eClassifier != eClass) && (eClass.isSuperTypeOf((EClass) eClassifier))) {
					descendants.add((EClass) eClassifier);
				}
			}

			descendantsForClass.put(eClass, descendants);
			return descendants;
		}
		return descendants;
	}

	/**
	 * When the reference is a role element whose XML name equals the element name, the reference
	 * type's name is used so the object is created from the declared type. Otherwise the result is
	 * "prefix:name", or the bare name when the prefix is empty.
	 */
	private String getTypeQName(EReference eReference, String prefix, String name) {
		AutosarTaggedValues eRefTaggedValues = AutosarTaggedValues.get(taggedValuesCache, eReference);
		if (eRefTaggedValues.isRoleElement && eRefTaggedValues.xmlName.equals(name)) {
			return helper.getName(eReference.getEType());
		}
		return prefix.length() > 0 ? prefix + QNAME_SEPARATOR + name : name;
	}

	/**
	 * The AUTOSAR URI is built from the trimmed element text plus the proxy's class name.
	 */
	protected void handleProxy(InternalEObject proxy, String uriLiteral) {
		URI proxyURI = AutosarURIFactory.createAutosarURI(uriLiteral, proxy.eClass().getName());
		proxy.eSetProxyURI(proxyURI);
	}

	private void handleInstanceReferences(String uri, String qName, Attributes attributes) throws SAXException {
		// Splits the qualified name, e.g. "p:NAME" gives prefix "p" and local name "NAME"; without
		// a colon the prefix is the empty string.
		int index = qName.indexOf(':', 0);
		String localName = qName;
		String prefix = null;
		if (index != -1) {
			prefix = qName.substring(0, index);
			localName = qName.substring(index + 1);
		}
		if (prefix == null) {
			prefix = ""; //$NON-NLS-1$
		}

		EObject peekObject = objects.peek();
		EStructuralFeature feature = getFeature(peekObject, prefix, localName, true);
		// With no matching feature the unknown-reference handler takes over and also gets this
		// start tag; the instance-reference handler is only initialized here.
		if (feature == null) {
			unknownReferenceHandler = new UnknownReferenceSAXXMLHandler(xmlResource, helper, xmlResource
					.getDefaultLoadOptions(), attributes);
			unknownReferenceHandler.init(parser.getXMLReader(), this, peekObject, extendedMetaData, qName);
			unknownReferenceHandler.startElement(uri, localName, qName, attributes);
		} else {
			instanceReferenceHandler = new InstanceReferenceSAXXMLHandler(xmlResource, helper, xmlResource
					.getDefaultLoadOptions(), feature, attributes);
			instanceReferenceHandler.init(parser.getXMLReader(), this, peekObject, extendedMetaData, qName);
		}
	}

	private void handleInstanceReference(String uri, String qName, Attributes attributes) throws SAXException {
		int index = qName.indexOf(':', 0);
		String localName = qName;
		String prefix = null;
		if (index != -1) {
			prefix = qName.substring(0, index);
			localName = qName.substring(index + 1);
		}
		if (prefix == null) {
			prefix = ""; //$NON-NLS-1$
		}

		EObject peekObject = objects.peek();
		EStructuralFeature feature = null;
		if (peekObject != null) {
			feature = getFeature(peekObject, prefix, localName, true);
		}

		// Fallback lookup. For each containment reference declared directly on the parent's class,
		// the subtypes of its type are searched for a non-container reference with this XML name.
		// On a match the containment reference becomes the feature, so the element is attributed
		// to a child to be created there.
		if (feature == null && localName != null && peekObject != null) {
			for (EStructuralFeature childFeature : peekObject.eClass().getEStructuralFeatures()) {
				if (childFeature instanceof EReference) {
					if (((EReference) childFeature).isContainment()) {
						EClass childFeatureType = (EClass) childFeature.getEType();
						List<EClass> childFeatureSubTypes = EObjectUtil.findESubTypesOf(childFeatureType, false);
						for (EClass childFeatureSubType : childFeatureSubTypes) {
							for (EStructuralFeature grandChildFeature : childFeatureSubType.getEStructuralFeatures()) {
								if (grandChildFeature instanceof EReference) {
									if (!((EReference) grandChildFeature).isContainer()) {
										if (AutosarTaggedValues.get(taggedValuesCache, grandChildFeature).xmlName
												.equals(localName)) {
											feature = childFeature;
											break;
										}
									}
								}
							}
							if (feature != null) {
								break;
							}
						}
						if (feature != null) {
							break;
						}
					}
				}
			}
		}

		if (feature == null) {
			unknownReferenceHandler = new UnknownReferenceSAXXMLHandler(xmlResource, helper, xmlResource
					.getDefaultLoadOptions(), attributes);
			unknownReferenceHandler.init(parser.getXMLReader(), this, peekObject, extendedMetaData, qName);
			unknownReferenceHandler.startElement(uri, localName, qName, attributes);
		} else {
			instanceReferenceHandler = new InstanceReferenceSAXXMLHandler(xmlResource, helper, xmlResource
					.getDefaultLoadOptions(), feature, attributes);
			instanceReferenceHandler.init(parser.getXMLReader(), this, peekObject, extendedMetaData, qName);
		}
	}

	private void handleTypeReference(String uri, String qName, Attributes attributes) throws SAXException {
		int index = qName.indexOf(':', 0);
		String localName = qName;
		String prefix = null;
		if (index != -1) {
			prefix = qName.substring(0, index);
			localName = qName.substring(index + 1);
		}
		if (prefix == null) {
			prefix = ""; //$NON-NLS-1$
		}

		EObject peekObject = objects.peek();
		// Works like handleInstanceReferences, except that both delegate kinds also receive this
		// start tag.
		EStructuralFeature feature = getFeature(peekObject, prefix, localName, true);

		if (feature == null) {
			unknownReferenceHandler = new UnknownReferenceSAXXMLHandler(xmlResource, helper, xmlResource
					.getDefaultLoadOptions(), attributes);
			unknownReferenceHandler.init(parser.getXMLReader(), this, peekObject, extendedMetaData, qName);
			unknownReferenceHandler.startElement(uri, localName, qName, attributes);
		} else {
			typeReferenceHandler = new TypeReferenceSAXXMLHandler(xmlResource, helper, xmlResource
					.getDefaultLoadOptions(), feature, attributes);
			typeReferenceHandler.init(parser.getXMLReader(), this, peekObject, extendedMetaData, qName);
			typeReferenceHandler.startElement(uri, localName, qName, attributes);
		}
	}

	private void handleElementReference(String uri, String xmllocalName, String qName, Attributes attributes)
			throws SAXException {
		int index = qName.indexOf(':', 0);
		String localName = qName;
		String prefix = null;
		if (index != -1) {
			prefix = qName.substring(0, index);
			localName = qName.substring(index + 1);
		}
		if (prefix == null) {
			prefix = ""; //$NON-NLS-1$
		}

		EStructuralFeature feature = null;
		EObject peekObject = objects.peek();
		// A "-REF" element that is really a containment feature of a regular object is parsed as
		// an ordinary element. AnyType parents and "SW-VARIABLE-REF" skip this check.
		if (peekObject != null && !(peekObject instanceof AnyType) && !"SW-VARIABLE-REF".equals(qName)) { //$NON-NLS-1$
			feature = getFeature(peekObject, prefix, localName, true);
			if (feature instanceof EReference && ((EReference) feature).isContainment()) {
				super.startElement(uri, xmllocalName, qName, attributes);
				return;
			}
		}

		// Apply heuristics to resolve the element reference
		EReference lastDeferredReference = deferredReferences.isEmpty() ? null : deferredReferences.get(deferredReferences.size() - 1);
		String deferredReferenceXMLName = lastDeferredReference == null ? null : AutosarTaggedValues.get(taggedValuesCache, lastDeferredReference).xmlName;
		// A name matching the last deferred reference resolves to it. When the peeked object
		// cannot hold that reference, the deepest intermediate object built for it takes over, as
		// for contained children.
		if (deferredReferenceXMLName != null && deferredReferenceXMLName.equals(localName)) {
			feature = lastDeferredReference;
			// As for a contained child, a peeked object that cannot hold the deferred reference hands
			// on to the last descendant built for it by extendedGetFeature.
			if (!feature.getContainerClass().isInstance(peekObject) && fLastUnserializedDescendants.containsKey(peekObject)) {
				peekObject = fLastUnserializedDescendants.get(peekObject).peek();
			}
		} else if (feature == null) {
			feature = getFeature(peekObject, prefix, localName, true);
		}

		// An unresolved name, or a rule-0016 feature, is looked up one level deeper through
		// createFeatureFromSkippedElement. The peeked object then moves to the intermediate object
		// just attached; for a list that is its last element.
		if (feature == null || AutosarPersistenceRules.isCompositePropertyRepresentation0016(taggedValuesCache, feature)) {
			List<EStructuralFeature> features = createFeatureFromSkippedElement(localName, peekObject);
			if (features != null && features.size() == 2) {
				feature = features.get(1);
				EStructuralFeature parentFeature = features.get(0);
				if (parentFeature.isMany()) {
					List<?> values = (List<?>) peekObject.eGet(parentFeature);
					peekObject = (EObject) values.get(values.size() - 1);
				} else {
					peekObject = (EObject) peekObject.eGet(parentFeature);
				}
			}
		}

		if (feature == null) {
			unknownReferenceHandler = new UnknownReferenceSAXXMLHandler(xmlResource, helper, xmlResource
					.getDefaultLoadOptions(), attributes);
			unknownReferenceHandler.init(parser.getXMLReader(), this, peekObject, extendedMetaData, qName);
			unknownReferenceHandler.startElement(uri, localName, qName, attributes);
		} else {
			elementReferenceHandler = new ElementReferenceSAXXMLHandler(xmlResource, helper, xmlResource
					.getDefaultLoadOptions(), feature, attributes);
			elementReferenceHandler.init(parser.getXMLReader(), this, peekObject, extendedMetaData, qName);
			elementReferenceHandler.startElement(uri, localName, qName, attributes);
		}
	}

	/**
	 * Searches for a chain of references that ends at a feature whose QName equals localName. The
	 * stack returned has the target feature at index 0 and the outermost reference on top. A
	 * non-0016 reference with a matching name returns at once as a one-entry path.
	 */
	private MyStack<EStructuralFeature> resolvePath(List<EReference> initialReferences, String localName) {
		if (initialReferences.isEmpty()) {
			return null;
		}
		List<EReference> references = new ArrayList<EReference>();
		List<EReference> cp0016References = new ArrayList<EReference>();

		for (EReference initialRef : initialReferences) {
			if (AutosarPersistenceRules.isCompositePropertyRepresentation0016(taggedValuesCache, initialRef)) {

				cp0016References.add(initialRef);

				List<EClass> classes = getDescendants(initialRef.getEReferenceType());

				// Index -1 stands for the reference type itself, the others for its descendants
				for (int i = -1; i < classes.size(); ++i) {
					EClass c;
					if (i == -1) {
						c = initialRef.getEReferenceType();
					} else {
						c = classes.get(i);
					}
					EList<EStructuralFeature> features = c.getEAllStructuralFeatures();
					for (EStructuralFeature feature : features) {
						if (localName.equals(helper.getQName(feature))
								&& !AutosarPersistenceRules.isCompositePropertyRepresentation0016(taggedValuesCache, feature)) {
							MyStack<EStructuralFeature> refPath = new MyStack<EStructuralFeature>();
							refPath.push(feature);
							refPath.push(initialRef);
							return refPath;
						}
					}
					references.addAll(c.getEAllReferences());
				}
			} else {
				if (localName.equals(helper.getQName(initialRef))) {
					MyStack<EStructuralFeature> refPath = new MyStack<EStructuralFeature>();
					refPath.push(initialRef);
					return refPath;
				}
			}
		}
		// The deeper path is attached under the first collected 0016 reference whose target class
		// equals, or is a supertype of, the class that can hold the top reference. That class is
		// the top reference's declaring class, or its opposite's type when there is an opposite.
		// add places the 0016 reference on top.
		MyStack<EStructuralFeature> refPath = resolvePath(references, localName);
		if (refPath != null) {
			EReference opposite = ((EReference) refPath.peek()).getEOpposite();
			EClass backRefTgtEClass = null;
			if (opposite == null) {
				backRefTgtEClass = (EClass) ((EReference) refPath.peek()).eContainer();
			} else {
				backRefTgtEClass = opposite.getEReferenceType();
			}
			for (EReference cp0016Reference : cp0016References) {
				EClass fwdRefTgtEClass = cp0016Reference.getEReferenceType();
				if (fwdRefTgtEClass == backRefTgtEClass) {
					refPath.add(cp0016Reference);
					return refPath;
				} else {
					List<EClass> classes = getDescendants(fwdRefTgtEClass);
					if (classes.contains(backRefTgtEClass)) {
						refPath.add(cp0016Reference);
						return refPath;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Walks the path from the top down, creating or reusing one intermediate object per reference,
	 * and pushes each object onto result with the outermost first. Example: path [F, R2, R1] from
	 * O creates A for R1 and then B for R2, stopping when only F is left. The result is [O, A, B],
	 * and B owns F. A new object is created for a many-valued or unset reference; otherwise the
	 * existing value is reused.
	 */
	private void applyModelObjectPath(EObject tgtEObject, MyStack<EStructuralFeature> refPath, MyEObjectStack result) {
		result.push(tgtEObject);
		if (refPath.size() < 2) {
			return;
		}
		EStructuralFeature feature = refPath.pop();

		EObject value = null;
		if (feature.isMany() || !tgtEObject.eIsSet(feature)) {
			value = getEFactory().create((EClass) refPath.peek().eContainer());
			if (feature.isMany()) {
				((List) tgtEObject.eGet(feature)).add(value);
			} else {
				tgtEObject.eSet(feature, value);
			}
		} else {
			value = (EObject) tgtEObject.eGet(feature);
		}

		applyModelObjectPath(value, refPath, result);
	}

	/**
	 * Resolves an element name in this order: the deferred wrapper reference, the normal lookup,
	 * composite-property paths through intermediate objects, rule-0015 features matched by type
	 * name, and finally role-wrapper attributes, which skip the element. The returned descriptor
	 * carries the possibly redirected parent object and the feature, which may still be null.
	 */
	protected EStructuralFeatureDescriptor extendedGetFeature(EObject peekObject, String prefix, String name) {

		int deferredReferenceIndex = deferredReferences.size() - 1;
		EReference deferredReference = deferredReferenceIndex < 0 ? null : deferredReferences.get(deferredReferenceIndex);
		EStructuralFeature feature = null;
		// A reference deferred at depth d applies to the children at depth d+1. Example: a wrapper
		// opened at depth 3 stored 3, and its child starts at depth 4, so 4 - 1 matches.
		if (deferredReference != null && deferredReferenceLevels.get(deferredReferenceIndex).intValue() == level - 1) {
			feature = deferredReference;
		} else {
			feature = getFeature(peekObject, prefix, name, true);
		}
		if (feature == null) {
			// A single pass whose breaks end the search once a path has been applied.
			do {
				if (fLastUnserializedDescendants.containsKey(peekObject)) {
					MyEObjectStack eObjectStack = fLastUnserializedDescendants.get(peekObject);
					// Entries are popped from the top until one of them can resolve the name.
					// Entries that fail are dropped, so the stack falls back toward outer objects
					// and may end empty.
					do {
						if (eObjectStack.isEmpty()) {
							break;
						}
						EObject eObject = eObjectStack.pop();
						MyStack<EStructuralFeature> localRefPath = resolvePath(eObject.eClass().getEAllReferences(),
								name);
						if (localRefPath != null) {
							feature = localRefPath.get(0);

							MyEObjectStack lastUnserializedDescendants = new MyEObjectStack();
							applyModelObjectPath(eObject, localRefPath, lastUnserializedDescendants);
							// The result starts with the popped entry itself, so re-pushing it in
							// order restores that entry and puts the new deepest object on top.
							for (EObject eobject : lastUnserializedDescendants) {
								eObjectStack.push(eobject);
							}
							peekObject = eObjectStack.peek();
							break;
						}
					} while (true);
				} else {
					MyStack<EStructuralFeature> fullRefPath = resolvePath(peekObject.eClass().getEAllReferences(), name);
					if (fullRefPath != null) {
						feature = fullRefPath.get(0);

						MyEObjectStack lastUnserializedDescendants = new MyEObjectStack();
						applyModelObjectPath(peekObject, fullRefPath, lastUnserializedDescendants);
						// On the first path from a parent without a stack, the stack is recorded
						// so that later siblings keep using the same intermediate objects.
						fLastUnserializedDescendants.put(peekObject, lastUnserializedDescendants);
						peekObject = lastUnserializedDescendants.peek();
						break;
					}
				}
			} while (false);

		}
		if (feature == null) {
			// go through the feature list to find a matching feature
			EList<EStructuralFeature> features = peekObject.eClass().getEStructuralFeatures();
			for (EStructuralFeature feat : features) {
				// Only features declared directly on the class are checked. For an abstract
				// feature type, the element name has to resolve, in the metamodel namespace, to a
				// subtype whose XML name is that name; without a descriptor or namespace the
				// feature is passed over.
				if (AutosarPersistenceRules.isCompositePropertyRepresentation0015(taggedValuesCache, feat)
						&& feat.getEType() instanceof EClass) {
					EClass featureType = (EClass) feat.getEType();
					if (featureType.isAbstract()) {
						IMetaModelDescriptor descriptor = MetaModelDescriptorRegistry.INSTANCE.getDescriptor(peekObject);
						if (descriptor != null) {
							String namespace = descriptor.getNamespace();
							if (namespace != null) {
								EClassifier foundType = helper.getExtendedMetaData().getType(namespace, name);
								if (foundType instanceof EClass && featureType.isSuperTypeOf((EClass) foundType)) {
									String xmlName = helper.getExtendedMetaData().getName(foundType);
									if (xmlName != null && xmlName.equals(name)) {
										feature = feat;
										break;
									}
								}
							}
						}
					} else {
						String xmlName = helper.getExtendedMetaData().getName(featureType);
						if (xmlName != null && xmlName.equals(name)) {
							feature = feat;
							break;
						}
					}
				}
			}
		}

		if (feature == null) {
			EAttribute roleWrapperAttribute = findAttributeFromRoleWrapperName(name, peekObject);
			if (roleWrapperAttribute != null) {
				// The first wrapper is deferred at count 0. A nested wrapper while one is deferred
				// raises the count for endElement and reports an error, and parsing continues.
				if (deferredAttribute == null) {
					deferredAttribute = roleWrapperAttribute;
					deferredAttributeName = AutosarTaggedValues.get(taggedValuesCache, deferredAttribute).xmlNamePlural;
					deferredAttributeLevel = 0;
				} else {
					deferredAttributeLevel++;
					error(new XMLIntegrityException(NLS.bind(Messages.error_MultipleNestedOccurrencesOfRoleWrapperElement,
							name), getLocation(), getLineNumber(), getColumnNumber()));
				}
				// Skip deferred element
				return SKIPPED_FEATURE;
			}
		}
		return new EStructuralFeatureDescriptor(peekObject, feature);
	}

	protected void handleContainmentOrProxyResolvingOrUnspecifiedFeature(EObject peekObject, EStructuralFeature feature,
			String prefix, String name) {

		// Chooses between deferring a wrapper element and creating a child object. A rule-0012
		// reference named by this element that is not already the deferred one is deferred, and so
		// is a role wrapper when nothing is deferred at the parent depth. Deferring records the
		// reference and the current depth and pushes a null mixed target, which endElement pops
		// later.
		EReference eReference = (EReference) feature;
		boolean isRoleWrapperElement = AutosarTaggedValues.get(taggedValuesCache, eReference).isRoleWrapperElement;

		int deferredReferenceIndex = deferredReferences.size() - 1;
		EReference deferredReference = deferredReferenceIndex < 0 ? null : deferredReferences.get(deferredReferenceIndex);

		boolean isCompositePropertyRepresentation = AutosarPersistenceRules.isCompositePropertyRepresentation0012(
				taggedValuesCache, eReference)
				&& name.equals(helper.getName(feature)) && feature != deferredReference;

		if (isCompositePropertyRepresentation || (isRoleWrapperElement &&
		// Either no reference is deferred yet
				(deferredReference == null ||
				// Or the deferred reference does not belong to the parent level
				deferredReferenceLevels.get(deferredReferenceIndex).intValue() != level - 1))) {

			// Defer "role wrapper element"
			deferredReferences.add(eReference);
			deferredReferenceLevels.add(Integer.valueOf(level));
			mixedTargets.push(null);
		} else {
			// A direct child of the deferred wrapper is created on the peeked object when it can
			// hold the reference. Otherwise it goes on the top of that object's intermediate
			// stack.
			if (deferredReference != null && deferredReferenceLevels.get(deferredReferenceIndex).intValue() == level - 1) {
				// Child of a deferred reference: create it on the peeked object
				// or on the last unserialized descendant of it
				String typeQName = getTypeQName(eReference, prefix, name);
				if (deferredReference.getContainerClass().isInstance(peekObject)) {
					createObjectFromTypeName(peekObject, typeQName, feature);
				} else {
					MyEObjectStack lastUnserializedDescendantStack = fLastUnserializedDescendants.get(peekObject);
					EObject lastUnserializedDescendant = lastUnserializedDescendantStack != null ? lastUnserializedDescendantStack.peek() : null;
					createObjectFromTypeName(lastUnserializedDescendant, typeQName, feature);
				}
			} else {
				// "role wrapper element" is not deferred
				try {
					// A rule-0015 feature is created from the element name as the type name; other
					// features use the feature's own type.
					if (AutosarPersistenceRules.isCompositePropertyRepresentation0015(taggedValuesCache, feature)) {
						createObjectFromTypeName(peekObject, name, feature);
					} else {
						createObject(peekObject, feature);
					}
				} catch (IllegalArgumentException exception) {
					// The placeholder frame matches what endElement pops for an OBJECT_TYPE frame,
					// so the stacks stay balanced after the error is reported.
					objects.push(null);
					mixedTargets.push(null);
					types.push(OBJECT_TYPE);
					error(new XMIException(exception, getLocation(), getLineNumber(), getColumnNumber()));
				}
			}

			// Process contained or referenced element
			EObject childObject = objects.peek();
			// Uses whatever is now on top, including the null placeholder after a failure.
			doHandleContainmentOrProxyResolvingOrUnspecifiedFeature(childObject, eReference);
		}
	}

	protected EObject extendedPeekEObject() {
		// While a role-wrapper attribute is deferred, a null top object is a frame pushed for the
		// skipped wrapper. Its object, type and mixed-target entries are dropped and the object
		// below is returned; otherwise the top is returned unchanged.
		EObject peekObject = objects.peek();
		if (peekObject == null && deferredAttribute != null) {
			// Discard the higher level object
			objects.pop();
			types.pop();
			mixedTargets.pop();
			peekObject = objects.peek();
		}
		return peekObject;
	}
}
