package org.melvevan.aal.serialization.internal;

import gautosar.ggenericstructure.ginfrastructure.GReferrable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.melvevan.aal.common.datatypes.AbstractNumericalDatatype;
import org.melvevan.aal.common.datatypes.ToPrimitiveEList;
import org.melvevan.aal.common.metamodel.AutosarMetaModelVersionData;
import org.melvevan.aal.common.metamodel.AutosarReleaseDescriptor;
import org.melvevan.aal.common.preferences.IAutosarPreferenceConstants;
import org.melvevan.aal.common.preferences.IAutosarPreferences;
import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.melvevan.aal.common.util.AtpSplitkeyAwareComparator;
import org.melvevan.aal.common.util.AutosarTaggedValues;
import org.melvevan.aal.serialization.internal.util.AutosarPersistenceRules;
import org.melvevan.eel.serialization.AbstractAutosarXMLSaveImpl;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.sphinx.emf.metamodel.IMetaModelDescriptor;
import org.eclipse.sphinx.emf.metamodel.MetaModelDescriptorRegistry;
import org.eclipse.sphinx.emf.resource.ExtendedBasicExtendedMetaData;
import org.eclipse.sphinx.platform.util.PlatformLogUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AutosarXMLSaveImpl extends AbstractAutosarXMLSaveImpl {

	protected Map<EModelElement, AutosarTaggedValues> taggedValuesCache = new WeakHashMap<EModelElement, AutosarTaggedValues>();

	protected Map<EStructuralFeature, Boolean> roleWrapperStructuralFeatures = new HashMap<EStructuralFeature, Boolean>();

	protected Boolean shouldSaveDestAttribute = null;
	protected Boolean shouldSaveUnorderedListsInPredictableOrder = null;

	protected Stack<EObject> skippedElements = new Stack<EObject>();

	public AutosarXMLSaveImpl(XMLHelper helper) {
		super(helper);
	}

	public AutosarXMLSaveImpl(Map<?, ?> options, XMLHelper helper, String encoding) {
		super(options, helper, encoding);
	}

	@Override
	protected void saveElement(EObject object, EStructuralFeature feature) {

		EAnnotation annotation = feature.getEType().getEAnnotation("Stereotype"); //$NON-NLS-1$
		String stereotype = annotation != null && annotation.getDetails() != null ? annotation.getDetails().get("Stereotype") : null; //$NON-NLS-1$

		if ("instanceRef".equalsIgnoreCase(stereotype)) { //$NON-NLS-1$
			saveInstanceReferenceElement(object, feature);
		} else {
			super.saveElement(object, feature);
		}
	}

	/**
	 * Adds role wrapper element for containment role elements.
	 */
	@Override
	protected void saveContainedSingle(EObject object, EStructuralFeature feature) {
		if (isRoleWrapperElement(feature)) {
			String featureName = helper.getName(feature);
			doc.startElement(featureName);
			super.saveContainedSingle(object, feature);
			doc.endElement();
		} else {
			super.saveContainedSingle(object, feature);
		}
	}

	/**
	 * Checks whether the feature is a role wrapper element.
	 * 
	 * @param feature
	 *            A structural feature.
	 * @return <code>true</code> if the structural feature should be saved as a role wrapper element; <code>false</code> otherwise.
	 * @generated NOT
	 */
	protected boolean isRoleWrapperElement(EStructuralFeature feature) {
		if (AutosarTaggedValues.get(feature).isRoleWrapperElement) {
			roleWrapperStructuralFeatures.put(feature, Boolean.TRUE);
			return true;
		}
		return false;
	}

	private EAnnotation getStereotypeAnnotation(EStructuralFeature feature) {
		return feature.getEAnnotation("Stereotype"); //$NON-NLS-1$
	}

	/**
	 * Adds role wrapper element for containment role elements.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void saveContainedMany(EObject object, EStructuralFeature feature) {
		List<EObject> values = new ArrayList<EObject>((List<EObject>) helper.getValue(object, feature));
		if (shouldSaveUnorderedListsInPredictableOrder() && !isOrdered(feature)) {
			AutosarTaggedValues taggedValues = AutosarTaggedValues.get(taggedValuesCache, feature);
			Collections.sort(values, new AtpSplitkeyAwareComparator(feature, taggedValues));
		}

		if (isRoleWrapperElement(feature)) {
			String featureName = helper.getName(feature);
			doc.startElement(featureName);
			for (EObject value : values) {
				if (value != null) {
					saveElement(value, feature);
				}
			}
			doc.endElement();
			return;
		}

		for (EObject value : values) {
			if (value != null) {
				saveElement(value, feature);
			}
		}
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected void saveDataTypeMany(EObject object, EStructuralFeature feature) {
		AutosarTaggedValues taggedValues = AutosarTaggedValues.get(feature);
		boolean isRoleWrapperElement = taggedValues.isRoleWrapperElement;
		if (isRoleWrapperElement) {
			roleWrapperStructuralFeatures.put(feature, Boolean.TRUE);
			String roleWrapperName = feature.getUpperBound() >= 0 && feature.getUpperBound() <= 1 ? taggedValues.xmlName : taggedValues.xmlNamePlural;
			doc.startElement(roleWrapperName);
		}
		List<?> values = (List<?>) helper.getValue(object, feature);
		if (values instanceof ToPrimitiveEList) {
			saveManyPrimitives(object, feature, (ToPrimitiveEList<?, ? extends AbstractNumericalDatatype>) values);
		} else {
			super.saveDataTypeMany(object, feature);
		}
		if (isRoleWrapperElement) {
			doc.endElement();
		}
	}

	private void saveManyPrimitives(EObject object, EStructuralFeature feature, ToPrimitiveEList<?, ? extends AbstractNumericalDatatype> values) {
		int size = values.size();
		if (size > 0) {
			if (!toDOM) {
				String name = helper.getQName(feature);
				for (int i = 0; i < size; i++) {
					String value = values.getDelegationList().get(i).encode();
					doc.saveDataValueElement(name, value);
				}
			} else {
				helper.populateNameInfo(nameInfo, feature);
				for (int i = 0; i < size; i++) {
					String value = values.getDelegationList().get(i).encode();
					Element elem = document.createElementNS(nameInfo.getNamespaceURI(), nameInfo.getQualifiedName());
					Node text = document.createTextNode(value);
					elem.appendChild(text);
					currentNode.appendChild(elem);
					handler.recordValues(elem, object, feature, value);
					handler.recordValues(text, object, feature, value);
				}
			}
		}
	}

	/**
	 * Empty many-valued features are not saved.
	 * 
	 * @generated NOT
	 */
	@Override
	protected void saveManyEmpty(EStructuralFeature feature) {
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected boolean shouldSaveFeature(EObject object, EStructuralFeature feature) {
		if (skippedElements != null && !skippedElements.isEmpty() && object == skippedElements.peek() && "ARObject".equals(feature.getEContainingClass().getName())) { //$NON-NLS-1$
			return false;
		}
		return object.eIsSet(feature);
	}

	protected void saveTypeReferenceElement(EObject owner, EStructuralFeature structuralFeature, EObject objectToSave, int indexForReferences) {
		if (structuralFeature instanceof EReference) {
			EReference reference = (EReference) structuralFeature;
			AutosarReferenceHelper typeReferenceHelper = new AutosarReferenceHelper(reference);
			doc.startElement(typeReferenceHelper.getReferenceName(reference));
			if (shouldSaveDestAttribute(structuralFeature)) {
				String dest = AutosarReferenceHelper.getDest(owner, reference, objectToSave, indexForReferences);
				if (dest != null && dest.length() > 0) {
					doc.addAttribute("DEST", dest); //$NON-NLS-1$
				} else {
					doc.addAttribute("DEST", extendedMetaData.getName(objectToSave.eClass())); //$NON-NLS-1$
				}
			}
			Long indexRefAttributeValue = AutosarReferenceHelper.getIndexRefAttribute(owner, reference, objectToSave, indexForReferences);
			if (indexRefAttributeValue != null) {
				doc.addAttribute("INDEX", indexRefAttributeValue.toString()); //$NON-NLS-1$
			}
			RelativeReference relativeReference = AutosarReferenceHelper.getRelativeReference(owner, objectToSave);
			if (relativeReference != null) {
				if (!relativeReference.getIsDefault()) {
					doc.addAttribute("BASE", relativeReference.getBase()); //$NON-NLS-1$
				}
				doc.endContentElement(relativeReference.getValue());
			} else {
				doc.endContentElement(AutosarURIFactory.getAbsoluteQualifiedName(objectToSave));
			}
		}
	}

	protected Boolean shouldSaveDestAttribute(EStructuralFeature feature) {
		if (shouldSaveDestAttribute == null) {
			String nsURI = feature.getEContainingClass().getEPackage().getNsURI();
			if (nsURI != null && nsURI.startsWith("http://autosar.org/2.0.0")) { //$NON-NLS-1$
				shouldSaveDestAttribute = Boolean.FALSE;
			} else {
				shouldSaveDestAttribute = Boolean.TRUE;
			}
		}
		return shouldSaveDestAttribute;
	}

	@SuppressWarnings({"unused", "unchecked"})
	protected void saveInstanceReferenceElement(EObject object, EStructuralFeature feature) {

		int contentKind = extendedMetaData == null ? ExtendedMetaData.UNSPECIFIED_CONTENT : extendedMetaData.getContentKind(object.eClass());

		InstanceReferenceHelper instanceReferenceHelper = new InstanceReferenceHelper((EReference) feature, object.eClass());

		doc.startElement(instanceReferenceHelper.getInstanceReferenceName());

		if (instanceReferenceHelper.isSavedAsInstRefToAbstractClass()) {
			doc.startElement(instanceReferenceHelper.getReferredClassXMLName());
		}

		Boolean shouldSaveDestAttribute = shouldSaveDestAttribute(feature);

		for (EStructuralFeature f : object.eClass().getEAllStructuralFeatures()) {
			if (f instanceof EReference) {
				EReference reference = (EReference) f;

				if (reference.isTransient()) {
					continue;
				}

				EAnnotation annotation = reference.getEType().getEAnnotation("Stereotype"); //$NON-NLS-1$
				String stereotype = annotation != null && annotation.getDetails() != null ? annotation.getDetails().get("Stereotype") : null; //$NON-NLS-1$

				if ("indexedRef".equalsIgnoreCase(stereotype)) { //$NON-NLS-1$
					if (object.eGet(reference) instanceof EObject) {
						saveElement((EObject) object.eGet(reference), reference);
					} else if (object.eGet(reference) instanceof List<?>) {
						List<?> l = (List<?>) object.eGet(reference);

						for (Object o : l) {
							if (o instanceof EObject) {
								saveElement((EObject) o, reference);
							}
						}
					}
					continue;
				}

				Object referenceValue = object.eGet(reference);

				if (referenceValue != null) {
					String referenceName = InstanceReferenceHelper.getReferenceName(reference);

					if (referenceName == null) {
						continue;
					}

					if (referenceValue instanceof EObject) {

						doc.startElement(referenceName);
						if (shouldSaveDestAttribute) {
							String dest = AutosarReferenceHelper.getDest(object, reference, (EObject) referenceValue, -1);
							if (dest != null) {
								doc.addAttribute("DEST", dest); //$NON-NLS-1$
							} else {
								doc.addAttribute("DEST", extendedMetaData.getName(((EObject) referenceValue).eClass())); //$NON-NLS-1$
							}
						}
						Long indexRefAttributeValue = AutosarReferenceHelper.getIndexRefAttribute(object, reference, (EObject) referenceValue, -1);
						if (indexRefAttributeValue != null) {
							doc.addAttribute("INDEX", indexRefAttributeValue.toString()); //$NON-NLS-1$
						}
						RelativeReference relativeReference = AutosarReferenceHelper.getRelativeReference(object, (EObject) referenceValue);
						if (relativeReference != null) {
							if (!relativeReference.getIsDefault()) {
								doc.addAttribute("BASE", relativeReference.getBase()); //$NON-NLS-1$
							}
							doc.endContentElement(relativeReference.getValue());
						} else {
							doc.endContentElement(AutosarURIFactory.getAbsoluteQualifiedName(referenceValue));
						}
					} else if (referenceValue instanceof EList<?>) {
						EList<Object> objects = (EList<Object>) referenceValue;

						if (!shouldSaveDestAttribute) {
							doc.startElement("CONTEXT-REFS"); //$NON-NLS-1$
						}

						for (int i = 0; i < objects.size(); i++) {
							Object aValue = objects.get(i);
							if (aValue instanceof EObject) {
								doc.startElement(referenceName);
								if (shouldSaveDestAttribute) {
									String dest = AutosarReferenceHelper.getDest(object, reference, (EObject) aValue, i);
									if (dest != null) {
										doc.addAttribute("DEST", dest); //$NON-NLS-1$
									} else {
										doc.addAttribute("DEST", extendedMetaData.getName(((EObject) aValue).eClass())); //$NON-NLS-1$
									}
								}
								Long indexRefAttributeValue = AutosarReferenceHelper.getIndexRefAttribute(object, reference, (EObject) aValue, i);
								if (indexRefAttributeValue != null) {
									doc.addAttribute("INDEX", indexRefAttributeValue.toString()); //$NON-NLS-1$
								}
								RelativeReference relativeReference = AutosarReferenceHelper.getRelativeReference(object, (EObject) aValue);
								if (relativeReference != null) {
									if (!relativeReference.getIsDefault()) {
										doc.addAttribute("BASE", relativeReference.getBase()); //$NON-NLS-1$
									}
									doc.endContentElement(relativeReference.getValue());
								} else {
									doc.endContentElement(AutosarURIFactory.getAbsoluteQualifiedName(aValue));
								}
							}
						}

						if (!shouldSaveDestAttribute) {
							// close CONTEXT-REFS
							doc.endElement();
						}
					}
				}
			} else if (f instanceof EAttribute) {
				int kind = featureKind(f);
				if (kind != TRANSIENT) {
					if (!shouldSaveFeature(object, f)) {
						continue;
					}

					switch (kind) {
					case DATATYPE_SINGLE:
						saveDataTypeSingle(object, f);
						break;
					case DATATYPE_ELEMENT_SINGLE:
						if (contentKind == ExtendedMetaData.SIMPLE_CONTENT) {
							getDataTypeElementSingleSimple(object, f);
						}
						break;
					case DATATYPE_SINGLE_NILLABLE:
						if (!isNil(object, f)) {
							saveDataTypeSingle(object, f);
						}
						break;
					case DATATYPE_MANY:
					case OBJECT_CONTAIN_MANY_UNSETTABLE:
						if (isEmpty(object, f)) {
							saveManyEmpty(object, f);
						}
						break;
					case OBJECT_HREF_SINGLE_UNSETTABLE:
						if (isNil(object, f)) {
							break;
						}
						// falls through to save the non-nil value
					case OBJECT_HREF_SINGLE:
						if (useEncodedAttributeStyle) {
							saveEObjectSingle(object, f);
						} else {
							switch (sameDocSingle(object, f)) {
							case SAME_DOC:
								saveIDRefSingle(object, f);
								break;
							default:
								break;
							}
						}
						break;
					case OBJECT_HREF_MANY_UNSETTABLE:
						if (isEmpty(object, f)) {
							saveManyEmpty(object, f);
							break;
						}
						// falls through to save the non-empty values
					case OBJECT_HREF_MANY:
						if (useEncodedAttributeStyle) {
							saveEObjectMany(object, f);
						} else {
							switch (sameDocMany(object, f)) {
							case SAME_DOC:
								saveIDRefMany(object, f);
								break;
							default:
								break;
							}
						}
						break;
					case OBJECT_ELEMENT_SINGLE:
					case OBJECT_ELEMENT_SINGLE_UNSETTABLE:
						if (contentKind == ExtendedMetaData.SIMPLE_CONTENT) {
							getElementReferenceSingleSimple(object, f);
						}
						break;
					case OBJECT_ELEMENT_MANY:
						if (contentKind == ExtendedMetaData.SIMPLE_CONTENT) {
							getElementReferenceManySimple(object, f);
						}
						break;
					case OBJECT_ELEMENT_IDREF_SINGLE:
					case OBJECT_ELEMENT_IDREF_SINGLE_UNSETTABLE:
						if (contentKind == ExtendedMetaData.SIMPLE_CONTENT) {
							getElementIDRefSingleSimple(object, f);
						}
						break;
					case OBJECT_ELEMENT_IDREF_MANY:
						if (contentKind == ExtendedMetaData.SIMPLE_CONTENT) {
							getElementIDRefManySimple(object, f);
						}
						break;
					case ATTRIBUTE_FEATURE_MAP:
						saveAttributeFeatureMap(object, f);
						break;
					case OBJECT_ATTRIBUTE_SINGLE:
						saveEObjectSingle(object, f);
						break;
					case OBJECT_ATTRIBUTE_MANY:
						saveEObjectMany(object, f);
						break;
					case OBJECT_ATTRIBUTE_IDREF_SINGLE:
						saveIDRefSingle(object, f);
						break;
					case OBJECT_ATTRIBUTE_IDREF_MANY:
						saveIDRefMany(object, f);
						break;
					default:
						break;
					}
				}
			}
		}

		if (instanceReferenceHelper.isSavedAsInstRefToAbstractClass()) {
			doc.endElement();
		}

		doc.endElement();

	}

	@SuppressWarnings("unused")
	protected void saveElement(EObject object, Object value, EStructuralFeature feature) {
		if (value == null) {
			saveNil(object, feature);
		} else {
			String svalue = getDatatypeValue(value, feature, false);
			if (!toDOM) {
				doc.saveDataValueElement(helper.getName(feature), svalue);
			} else {
				helper.populateNameInfo(nameInfo, feature);
				Element elem = document.createElementNS(nameInfo.getNamespaceURI(), nameInfo.getQualifiedName());
				Node text = document.createTextNode(svalue);
				elem.appendChild(text);
				currentNode.appendChild(elem);
				handler.recordValues(elem, object, feature, value);
				handler.recordValues(text, object, feature, value);
			}
		}
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected void saveTypeAttribute(EClass eClass) {
		IMetaModelDescriptor mmDescriptor = MetaModelDescriptorRegistry.INSTANCE.getDescriptor(eClass);
		if (!(mmDescriptor instanceof AutosarReleaseDescriptor)) {
			declareXSI = true;
			if (!toDOM) {
				doc.addAttribute(XSI_TYPE_NS, helper.getQName(eClass));
			} else {
				helper.populateNameInfo(nameInfo, eClass);
				((Element) currentNode).setAttributeNS(ExtendedMetaData.XSI_URI, XSI_TYPE_NS, nameInfo.getQualifiedName());
			}
		}
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected void saveElementReferenceSingle(EObject object, EStructuralFeature feature) {
		EObject value = (EObject) helper.getValue(object, feature);
		if (value != null) {
			if (isRoleWrapperElement(feature)) {
				doc.startElement(helper.getName(feature));
				saveElementReferenceSingle(object, feature, value);
				doc.endElement();
			} else {
				saveElementReferenceSingle(object, feature, value);
			}
		}
	}

	private void saveElementReferenceSingle(EObject object, EStructuralFeature feature, EObject value) {
		if (isTypeReference(feature)) {
			saveTypeReferenceElement(object, feature, value, -1);
		} else {
			saveElementReference(object, feature, value, -1);
		}
	}

	private boolean isTypeReference(EStructuralFeature feature) {
		return ("isOfType".equalsIgnoreCase(getStereotype(feature))); //$NON-NLS-1$
	}

	@SuppressWarnings({"unused", "unchecked"})
	private String getStereotype(EStructuralFeature feature) {
		EAnnotation annotation = getStereotypeAnnotation(feature);
		if (annotation == null) {
			return null;
		}
		EMap<String, String> details = annotation.getDetails();
		if (details == null) {
			return null;
		}
		return details.get("Stereotype"); //$NON-NLS-1$
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected void saveElementReferenceMany(EObject object, EStructuralFeature feature) {
		@SuppressWarnings("unchecked")
		List<EObject> values = new ArrayList<EObject>((List<EObject>) helper.getValue(object, feature));
		int size = values.size();
		// The values' positions in the model's list, where their DEST and INDEX are kept, in the order of the save
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < size; ++i) {
			positions.add(i);
		}

		if (shouldSaveUnorderedListsInPredictableOrder() && !isOrdered(feature)) {
			AutosarTaggedValues taggedValues = AutosarTaggedValues.get(taggedValuesCache, feature);
			AtpSplitkeyAwareComparator comparator = new AtpSplitkeyAwareComparator(feature, taggedValues);
			Collections.sort(positions, (first, second) -> comparator.compare(values.get(first), values.get(second)));
		}

		if (AutosarTaggedValues.get(feature).isRoleWrapperElement) {
			roleWrapperStructuralFeatures.put(feature, Boolean.TRUE);
			String featureName = helper.getName(feature);
			doc.startElement(featureName);
			for (int i = 0; i < size; ++i) {
				saveElementReference(object, feature, values.get(positions.get(i)), positions.get(i));
			}
			doc.endElement();
			return;
		}

		for (int i = 0; i < size; ++i) {
			saveElementReference(object, feature, values.get(positions.get(i)), positions.get(i));
		}
	}

	public boolean isOrdered(EStructuralFeature feature) {
		return ExtendedBasicExtendedMetaData.INSTANCE.isOrdered(feature);
	}

	private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)$"); //$NON-NLS-1$

	protected Boolean shouldSaveUnorderedListsInPredictableOrder() {
		if (shouldSaveUnorderedListsInPredictableOrder == null) {
			String shouldOrderStr = Platform.isRunning() ? IAutosarPreferences.SAVE_UNORDERED_LISTS_IN_PREDICTABLE_ORDER.get()
					: IAutosarPreferenceConstants.PREF_SAVE_UNORDERED_LISTS_IN_PREDICTABLE_ORDER_DEFAULT;
			if (shouldOrderStr == null) {
				shouldOrderStr = IAutosarPreferenceConstants.PREF_SAVE_UNORDERED_LISTS_IN_PREDICTABLE_ORDER_DEFAULT;
			}
			boolean shouldOrder = Boolean.parseBoolean(shouldOrderStr);
			if (!shouldOrder) {
				Matcher m = VERSION_PATTERN.matcher(shouldOrderStr);
				if (m.matches()) {
					int major = Integer.parseInt(m.group(1));
					int minor = Integer.parseInt(m.group(2));
					int revision = Integer.parseInt(m.group(3));
					AutosarMetaModelVersionData shouldOrderVersionData = new AutosarMetaModelVersionData(major, minor, revision);
					IMetaModelDescriptor resourceVersionDescriptor = null;
					if (converter != null) {
						resourceVersionDescriptor = converter.getResourceVersionDescriptor();
					}
					if (resourceVersionDescriptor == null) {
						resourceVersionDescriptor = getResourceVersionDescriptor(xmlResource.getDefaultSaveOptions());
					}
					if (resourceVersionDescriptor == null) {
						resourceVersionDescriptor = getResourceVersionDescriptor(xmlResource.getDefaultLoadOptions());
					}
					if (resourceVersionDescriptor instanceof AutosarReleaseDescriptor) {
						AutosarMetaModelVersionData autosarVersionData = ((AutosarReleaseDescriptor) resourceVersionDescriptor).getAutosarVersionData();
						if (autosarVersionData != null) {
							shouldOrder = autosarVersionData.getCanonicalVersionNumber() >= shouldOrderVersionData.getCanonicalVersionNumber();
						}
					}
				}
			}
			shouldSaveUnorderedListsInPredictableOrder = shouldOrder;
		}
		return shouldSaveUnorderedListsInPredictableOrder;
	}

	private IMetaModelDescriptor getResourceVersionDescriptor(Map<Object, Object> options) {
		IMetaModelDescriptor descriptor = null;
		if (options != null) {
			descriptor = (IMetaModelDescriptor) options.get("RESOURCE_VERSION_DESCRIPTOR"); //$NON-NLS-1$
		}
		return descriptor;
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected void saveFeatureMapElementReference(EObject owner, EReference feature, EObject object) {
		if (extendedMetaData != null && extendedMetaData.getFeatureKind(feature) == ExtendedMetaData.ELEMENT_FEATURE) {
			saveElementReference(owner, feature, object, -1);
		} else {
			saveHref(object, feature);
		}
	}

	protected void saveElementReference(EObject owner, EStructuralFeature structuralFeature, EObject remote, int indexForReferences) {
		if (structuralFeature instanceof EReference) {
			EReference reference = (EReference) structuralFeature;
			if (remote instanceof GReferrable) {
				String absoluteQualifiedName = AutosarURIFactory.getAbsoluteQualifiedName(remote);
				if (absoluteQualifiedName.length() > 0) {
					ElementReferenceHelper typeReferenceHelper = new ElementReferenceHelper(reference);
					doc.startElement(typeReferenceHelper.getReferenceName(reference));
					if (shouldSaveDestAttribute(structuralFeature)) {
						String dest = AutosarReferenceHelper.getDest(owner, reference, remote, indexForReferences);
						if (dest != null) {
							doc.addAttribute("DEST", dest); //$NON-NLS-1$
						} else {
							doc.addAttribute("DEST", extendedMetaData.getName(remote.eClass())); //$NON-NLS-1$
						}
					}
					Long indexRefAttributeValue = AutosarReferenceHelper.getIndexRefAttribute(owner, reference, remote, indexForReferences);
					if (indexRefAttributeValue != null) {
						doc.addAttribute("INDEX", indexRefAttributeValue.toString()); //$NON-NLS-1$
					}
					RelativeReference relativeReference = AutosarReferenceHelper.getRelativeReference(owner, remote);
					if (relativeReference != null) {
						if (!relativeReference.getIsDefault()) {
							doc.addAttribute("BASE", relativeReference.getBase()); //$NON-NLS-1$
						}
						doc.endContentElement(relativeReference.getValue());
					} else {
						doc.endContentElement(absoluteQualifiedName);
					}
				} else {
					PlatformLogUtil.logAsWarning(Activator.getPlugin(), new RuntimeException("Cannot calculate absolute qualified name for element '" //$NON-NLS-1$
							+ remote.toString() + "'. This happens most probably when this element is deleted and others objects still referencing it.")); //$NON-NLS-1$
				}
			} else {
				PlatformLogUtil.logAsWarning(Activator.getPlugin(), new RuntimeException("Cannot save reference to non Identifiable element '" //$NON-NLS-1$
						+ remote.toString() + "'. This happens most probably due to a bug in AUTOSAR meta model and/or XSD.")); //$NON-NLS-1$
			}
		}
	}

	@Override
	protected void endSaveFeatures(EObject object, int elementType, String content) {
		EObject skippedElement = skippedElements.empty() ? null : skippedElements.peek();
		if (object != skippedElement) {
			super.endSaveFeatures(object, elementType, content);
		}
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected String getFeatureName(EObject object, EStructuralFeature feature) {
		String featureName = null;

		if (object != null && feature != null) {
			if (roleWrapperStructuralFeatures != null && Boolean.TRUE == roleWrapperStructuralFeatures.get(feature)) {
				AutosarTaggedValues eRefTaggedValues = AutosarTaggedValues.get(taggedValuesCache, feature);
				if (eRefTaggedValues.isRoleElement) {
					featureName = eRefTaggedValues.xmlName;
				} else {
					featureName = helper.getQName(object.eClass());
				}
			} else {
				featureName = helper.getName(feature);
			}
		}

		return featureName;
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected boolean saveCompositePropertyRepresentation0012(EObject object, EStructuralFeature feature) {
		if (object != null && AutosarPersistenceRules.isCompositePropertyRepresentation0012(feature)) {
			String elementName = helper.getQName(object.eClass());
			doc.startElement(elementName);
			saveElementID(object);

			return true;
		}

		return false;
	}

	/**
	 * @{inheritDoc}
	 * @generated NOT
	 */
	@Override
	protected boolean saveCompositePropertyRepresentation0015(EObject object, EStructuralFeature feature) {
		if (object != null && AutosarPersistenceRules.isCompositePropertyRepresentation0015(feature)) {
			String typeName = extendedMetaData.getName(object.eClass());
			if (!toDOM) {
				doc.startElement(typeName);
				saveElementID(object);
				return true;
			}
		}

		return false;
	}

	@SuppressWarnings("unused")
	@Override
	protected boolean saveCompositePropertyRepresentation0016(EObject object, EStructuralFeature feature) {
		if (AutosarPersistenceRules.isCompositePropertyRepresentation0016(feature)) {
			skippedElements.push(object);
			saveFeatures(object);
			skippedElements.pop();

			return true;
		}

		return false;
	}
}
