package org.melvevan.aal.serialization.internal;

/**
 * This interface holds constants for all xml extension annotations and names used in AUTOSAR model Ecore meta model.
 */
@Deprecated
public interface IAutosarMetaData {

	/**
	 * The EAnnotation source of tagged values for AUTOSAR meta-model elements.
	 */
	String AUTOSAR_TAGGED_VALUES_SOURCE = "TaggedValues"; //$NON-NLS-1$
	/**
	 * The EAnnotation source of stereotypes for AUTOSAR meta-model elements.
	 */
	String AUTOSAR_STEREOTYPE_SOURCE = "Stereotype"; //$NON-NLS-1$

	/**
	 * These keys are matched as exact strings against annotations in the meta model, so changing a
	 * value stops existing annotations from being found.
	 */
	String XML_ATTRIBUTE = "xml.attribute"; //$NON-NLS-1$
	/**
	 * Maximum and minimum multiplicity enforcement have separate keys, so either bound can be
	 * enforced without the other.
	 */
	String XML_ENFORCE_MAX_MULTIPLICITY = "xml.enforceMaxMultiplicity"; //$NON-NLS-1$
	String XML_ENFORCE_MIN_MULTIPLICITY = "xml.enforceMinMultiplicity"; //$NON-NLS-1$
	/**
	 * Used on a ref feature of a class which uses that feature to hold instance refs to classes which implement
	 * elements of the interface of the class which adds this feature.
	 */
	String XML_EXTENSION_POINT = "xml.extensionPoint"; //$NON-NLS-1$
	String XML_GLOBAL_ELEMENT = "xml.globalElement"; //$NON-NLS-1$
	String XML_NAME = "xml.name"; //$NON-NLS-1$
	String XML_NAME_PLURAL = "xml.namePlural"; //$NON-NLS-1$
	/**
	 * The namespace prefix and the namespace URI are separate keys; setting one does not set the
	 * other.
	 */
	String XML_NS_PREFIX = "xml.nsPrefix"; //$NON-NLS-1$
	String XML_NS_URI = "xml.nsURI"; //$NON-NLS-1$
	String XML_ORDERED = "xml.ordered"; //$NON-NLS-1$
	/**
	 * Used on a childrole feature to specify that the xml should contain a role wrapper element.
	 */
	String XML_ROLE_ELEMENT = "xml.roleElement"; //$NON-NLS-1$
	/**
	 * Used on a childrole feature with xml.roleElement=true to specify the name of the role wrapper element in the
	 * xml.
	 */
	String XML_ROLE_WRAPPER_ELEMENT = "xml.roleWrapperElement"; //$NON-NLS-1$
	/**
	 * The sequence offset and text keys are plain detail keys, like the other xml.* keys, and have
	 * no annotation source of their own.
	 */
	String XML_SEQUENCE_OFFSET = "xml.sequenceOffset"; //$NON-NLS-1$
	String XML_TEXT = "xml.text"; //$NON-NLS-1$
	/**
	 * Used on a typeref feature to specify that the xml should contain type wrapper element.
	 */
	String XML_TYPE_ELEMENT = "xml.typeElement"; //$NON-NLS-1$
	/**
	 * Used on a typeref feature with xml.typeElement=true to specify name the type wrapper element in the xml.
	 */
	String XML_TYPE_WRAPPER_ELEMENT = "xml.typeWrapperElement"; //$NON-NLS-1$

	/**
	 * The key of element stereotypes for AUTOSAR meta-model elements.
	 */
	String AUTOSAR_STEREOTYPE = "Stereotype"; //$NON-NLS-1$
	/**
	 * The value of element stereotype of instance reference elements.
	 */
	String AUTOSAR_INSTANCE_REFERENCE_STEREOTYPE = "instanceRef"; //$NON-NLS-1$
	/**
	 * The value of element stereotype of type reference elements.
	 */
	String AUTOSAR_TYPE_REFERENCE_STEREOTYPE = "isOfType"; //$NON-NLS-1$
	/**
	 * The value of element stereotype of indexed reference elements.
	 */
	String AUTOSAR_INDEXED_REFERENCE = "indexedRef"; //$NON-NLS-1$

	/**
	 * Used to set numerical manipulation methods on EMF attributes
	 */
	String MELVEVAN_NUMERICAL_GETTER = "melvevan.numericalGetter"; //$NON-NLS-1$
	/**
	 * Setter partner of MELVEVAN_NUMERICAL_GETTER; the comment above that key covers both.
	 */
	String MELVEVAN_NUMERICAL_SETTER = "melvevan.numericalSetter"; //$NON-NLS-1$

	/**
	 * Used to identify a class reference which should be treated like an abstract reference
	 */
	String MELVEVAN_ABSTRACT = "melvevan.abstract"; //$NON-NLS-1$

	/**
	 * DEST attribute name of type reference elements.
	 */
	String DEST_ATTRIBUTE_NAME = "DEST"; //$NON-NLS-1$

	/**
	 * INDEX attribute name of indexed reference elements.
	 */
	String INDEX_ATTRIBUTE_NAME = "INDEX"; //$NON-NLS-1$

	/**
	 * BASE attribute name of type reference elements.
	 */
	String BASE_ATTRIBUTE_NAME = "BASE"; //$NON-NLS-1$

}
