/*
 * Stand-in for a generated AUTOSAR 4 metamodel, which no registry serves: a small EPackage with the
 * AUTOSAR 4 classes, XML names, tagged values and stereotypes that the serializer's rules read, one
 * Java class per EClass, built in code.
 */
package autosar40;

import gautosar.ggenericstructure.ginfrastructure.GReferrable;

import java.util.HashMap;
import java.util.Map;

import org.melvevan.aal.common.datatypes.AbstractNumericalDatatype;
import org.melvevan.aal.common.datatypes.ToPrimitiveEList;
import org.melvevan.aal.common.metamodel.AutosarMetaModelVersionData;
import org.melvevan.aal.common.metamodel.AutosarReleaseDescriptor;
import org.melvevan.aal.common.util.IReferringClass;
import org.melvevan.aal.common.util.IReferringEList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EStructuralFeatureImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.sphinx.emf.metamodel.MetaModelDescriptorRegistry;

public final class Autosar40Package {

	public static final String NS_URI = "http://autosar.org/schema/r4.0"; //$NON-NLS-1$

	/**
	 * This is a plain EPackage created through EcoreFactory and filled in by the static block
	 * below. A generated EMF package instead exposes its eINSTANCE as the package's own interface
	 * type, initialized by the generated implementation class.
	 */
	public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

	/**
	 * The release this stand-in describes, registered with the metamodel descriptors.
	 */
	public static final AutosarReleaseDescriptor RELEASE = new AutosarReleaseDescriptor(NS_URI, new AutosarMetaModelVersionData(4, 0, 3));

	private static final ExtendedMetaData METADATA = ExtendedMetaData.INSTANCE;

	/* The Java classes, mirroring the hierarchy of the EClasses */

	public abstract static class ARObject extends DynamicEObjectImpl implements IReferringClass {
		private final Map<Integer, String> dests = new HashMap<Integer, String>();
		private final Map<Integer, Long> indexes = new HashMap<Integer, Long>();

		public void eSetReferringDest(int featureID, String dest) {
			dests.put(featureID, dest);
		}

		public String eGetReferringDest(int featureID) {
			return dests.get(featureID);
		}

		public void eSetReferringIndex(int featureID, Long index) {
			indexes.put(featureID, index);
		}

		public Long eGetReferringIndex(int featureID) {
			return indexes.get(featureID);
		}
	}

	public abstract static class Referrable extends ARObject implements GReferrable {
		public String gGetShortName() {
			return (String) eGet(eClass().getEStructuralFeature("shortName")); //$NON-NLS-1$
		}
	}

	public abstract static class PackageableElement extends Referrable {}
	public static class AUTOSAR extends ARObject {}
	public static class ARPackage extends Referrable {}
	public static class ReferenceBase extends ARObject {}
	public abstract static class SwComponentType extends PackageableElement {}
	public static class ApplicationSwComponentType extends SwComponentType {}
	public static class CompositionSwComponentType extends SwComponentType {}
	public abstract static class PortPrototype extends Referrable {}
	public static class PPortPrototype extends PortPrototype {}
	public static class RPortPrototype extends PortPrototype {}
	public static class PortGroup extends Referrable {}
	public abstract static class PortInterface extends PackageableElement {}
	public static class SenderReceiverInterface extends PortInterface {}
	public static class VariableDataPrototype extends Referrable {}
	public static class SwDataDefProps extends ARObject {}
	public static class SwBaseType extends PackageableElement {}
	public static class DataTypeMappingSet extends PackageableElement {}
	public abstract static class ValueSpecification extends ARObject {}
	public static class NumericalValueSpecification extends ValueSpecification {}
	public static class ApplicationValueSpecification extends ValueSpecification {}
	public static class SwValueCont extends ARObject {}
	public static class SwComponentPrototype extends Referrable {}
	public static class VariationPoint extends ARObject {}
	public static class ConditionByFormula extends ARObject {}
	public static class SwSystemconst extends PackageableElement {}
	public abstract static class SwConnector extends Referrable {}
	public static class AssemblySwConnector extends SwConnector {}
	public static class DelegationSwConnector extends SwConnector {}
	public abstract static class PortInCompositionTypeInstanceRef extends ARObject {}
	public static class PPortInCompositionInstanceRef extends PortInCompositionTypeInstanceRef {}
	public static class RPortInCompositionInstanceRef extends PortInCompositionTypeInstanceRef {}
	public static class InnerPortGroupInCompositionInstanceRef extends ARObject {}
	public static class IndexedPortGroupTarget extends ARObject {}

	/**
	 * A reference list that keeps the DEST and INDEX of each position.
	 */
	public static class ReferringList extends EObjectResolvingEList<Object> implements IReferringEList {
		private static final long serialVersionUID = 1L;
		private final Map<Integer, String> dests = new HashMap<Integer, String>();
		private final Map<Integer, Long> indexes = new HashMap<Integer, Long>();

		public ReferringList(InternalEObject owner, int featureID) {
			super(EObject.class, owner, featureID);
		}

		public void setReferringDest(int position, String dest) {
			dests.put(position, dest);
		}

		public String getReferringDest(int position) {
			return dests.get(position);
		}

		public void setReferringIndex(int position, Long index) {
			indexes.put(position, index);
		}

		public Long getReferringIndex(int position) {
			return indexes.get(position);
		}
	}

	/**
	 * An AUTOSAR Numerical: an integral value is written without a fraction.
	 */
	public static class Numerical extends AbstractNumericalDatatype {
		private final double value;

		public Numerical(double value) {
			this.value = value;
		}

		@Override
		public String encode() {
			return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
		}
	}

	public static class NumericalList extends ToPrimitiveEList<Double, Numerical> {
		private static final long serialVersionUID = 1L;

		public NumericalList(InternalEObject owner, int featureID) {
			super(Double.class, owner, featureID);
		}

		@Override
		protected Numerical toDatatype(Double value) {
			return new Numerical(value);
		}
	}

	static {
		eINSTANCE.setName("autosar40"); //$NON-NLS-1$
		eINSTANCE.setNsURI(NS_URI);
		// This factory builds every object reflectively through the instance class's no-argument
		// constructor. A generated EMF factory instead creates each class's own implementation
		// through a switch on the classifier ID.
		eINSTANCE.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				if (eClass.getEPackage() != getEPackage() || eClass.isAbstract()) {
					throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				try {
					DynamicEObjectImpl eObject = (DynamicEObjectImpl) eClass.getInstanceClass().getConstructor().newInstance();
					eObject.eSetClass(eClass);
					return eObject;
				} catch (ReflectiveOperationException exception) {
					throw new IllegalArgumentException(exception);
				}
			}
		});

		EClass arObject = eClass(ARObject.class, "AR-OBJECT"); //$NON-NLS-1$
		attribute(arObject, "checksum", "S", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(arObject, "timestamp", "T", EcorePackage.Literals.ESTRING, false); //$NON-NLS-1$ //$NON-NLS-2$
		EClass referrable = eClass(Referrable.class, "REFERRABLE", arObject); //$NON-NLS-1$
		attribute(referrable, "shortName", "SHORT-NAME", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$ //$NON-NLS-2$
		EClass packageableElement = eClass(PackageableElement.class, "PACKAGEABLE-ELEMENT", referrable); //$NON-NLS-1$
		EClass autosar = eClass(AUTOSAR.class, "AUTOSAR", arObject); //$NON-NLS-1$
		EClass arPackage = eClass(ARPackage.class, "AR-PACKAGE", referrable); //$NON-NLS-1$
		EClass referenceBase = eClass(ReferenceBase.class, "REFERENCE-BASE", arObject); //$NON-NLS-1$
		EClass swComponentType = eClass(SwComponentType.class, "SW-COMPONENT-TYPE", packageableElement); //$NON-NLS-1$
		eClass(ApplicationSwComponentType.class, "APPLICATION-SW-COMPONENT-TYPE", swComponentType); //$NON-NLS-1$
		EClass composition = eClass(CompositionSwComponentType.class, "COMPOSITION-SW-COMPONENT-TYPE", swComponentType); //$NON-NLS-1$
		EClass portPrototype = eClass(PortPrototype.class, "PORT-PROTOTYPE", referrable); //$NON-NLS-1$
		EClass pPortPrototype = eClass(PPortPrototype.class, "P-PORT-PROTOTYPE", portPrototype); //$NON-NLS-1$
		EClass rPortPrototype = eClass(RPortPrototype.class, "R-PORT-PROTOTYPE", portPrototype); //$NON-NLS-1$
		EClass portGroup = eClass(PortGroup.class, "PORT-GROUP", referrable); //$NON-NLS-1$
		EClass portInterface = eClass(PortInterface.class, "PORT-INTERFACE", packageableElement); //$NON-NLS-1$
		EClass senderReceiverInterface = eClass(SenderReceiverInterface.class, "SENDER-RECEIVER-INTERFACE", portInterface); //$NON-NLS-1$
		EClass variableDataPrototype = eClass(VariableDataPrototype.class, "VARIABLE-DATA-PROTOTYPE", referrable); //$NON-NLS-1$
		EClass swDataDefProps = eClass(SwDataDefProps.class, "SW-DATA-DEF-PROPS", arObject); //$NON-NLS-1$
		EClass swBaseType = eClass(SwBaseType.class, "SW-BASE-TYPE", packageableElement); //$NON-NLS-1$
		EClass dataTypeMappingSet = eClass(DataTypeMappingSet.class, "DATA-TYPE-MAPPING-SET", packageableElement); //$NON-NLS-1$
		EClass valueSpecification = eClass(ValueSpecification.class, "VALUE-SPECIFICATION", arObject); //$NON-NLS-1$
		EClass numericalValueSpecification = eClass(NumericalValueSpecification.class, "NUMERICAL-VALUE-SPECIFICATION", valueSpecification); //$NON-NLS-1$
		EClass applicationValueSpecification = eClass(ApplicationValueSpecification.class, "APPLICATION-VALUE-SPECIFICATION", valueSpecification); //$NON-NLS-1$
		EClass swValueCont = eClass(SwValueCont.class, "SW-VALUE-CONT", arObject); //$NON-NLS-1$
		EClass swComponentPrototype = eClass(SwComponentPrototype.class, "SW-COMPONENT-PROTOTYPE", referrable); //$NON-NLS-1$
		EClass variationPoint = eClass(VariationPoint.class, "VARIATION-POINT", arObject); //$NON-NLS-1$
		EClass conditionByFormula = eClass(ConditionByFormula.class, "CONDITION-BY-FORMULA", arObject); //$NON-NLS-1$
		EClass swSystemconst = eClass(SwSystemconst.class, "SW-SYSTEMCONST", packageableElement); //$NON-NLS-1$
		EClass swConnector = eClass(SwConnector.class, "SW-CONNECTOR", referrable); //$NON-NLS-1$
		EClass assemblySwConnector = eClass(AssemblySwConnector.class, "ASSEMBLY-SW-CONNECTOR", swConnector); //$NON-NLS-1$
		EClass delegationSwConnector = eClass(DelegationSwConnector.class, "DELEGATION-SW-CONNECTOR", swConnector); //$NON-NLS-1$
		EClass portInComposition = eClass(PortInCompositionTypeInstanceRef.class, "PORT-IN-COMPOSITION-TYPE-INSTANCE-REF", arObject); //$NON-NLS-1$
		EClass pPortInComposition = eClass(PPortInCompositionInstanceRef.class, "P-PORT-IN-COMPOSITION-INSTANCE-REF", portInComposition); //$NON-NLS-1$
		EClass rPortInComposition = eClass(RPortInCompositionInstanceRef.class, "R-PORT-IN-COMPOSITION-INSTANCE-REF", portInComposition); //$NON-NLS-1$
		EClass innerPortGroup = eClass(InnerPortGroupInCompositionInstanceRef.class, "INNER-PORT-GROUP-IN-COMPOSITION-INSTANCE-REF", arObject); //$NON-NLS-1$
		EClass indexedPortGroupTarget = eClass(IndexedPortGroupTarget.class, "INDEXED-PORT-GROUP-TARGET", arObject); //$NON-NLS-1$
		for (EClass instanceRef : new EClass[] { portInComposition, pPortInComposition, rPortInComposition, innerPortGroup }) {
			EcoreUtil.setAnnotation(instanceRef, "Stereotype", "Stereotype", "instanceRef"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		EcoreUtil.setAnnotation(indexedPortGroupTarget, "Stereotype", "Stereotype", "indexedRef"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// role wrapper with role elements, e.g. AR-PACKAGES/AR-PACKAGE
		String[] roles = { "xml.roleWrapperElement", "true" }; //$NON-NLS-1$ //$NON-NLS-2$
		// role wrapper with type elements, e.g. ELEMENTS/APPLICATION-SW-COMPONENT-TYPE
		String[] types = { "xml.roleWrapperElement", "true", "xml.roleElement", "false", "xml.typeElement", "true" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		containment(autosar, "arPackages", "AR-PACKAGES", "AR-PACKAGE", arPackage, roles); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		containment(arPackage, "referenceBases", "REFERENCE-BASES", "REFERENCE-BASE", referenceBase, roles); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EReference elements = containment(arPackage, "elements", "ELEMENTS", "ELEMENT", packageableElement, types); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EcoreUtil.setAnnotation(elements, ExtendedMetaData.ANNOTATION_URI, "ordered", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		tag(elements, "atp.Splitkey", "shortName"); //$NON-NLS-1$ //$NON-NLS-2$
		containment(arPackage, "arPackages", "AR-PACKAGES", "AR-PACKAGE", arPackage, roles); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		attribute(referenceBase, "shortLabel", "SHORT-LABEL", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(referenceBase, "isDefault", "IS-DEFAULT", EcorePackage.Literals.EBOOLEAN_OBJECT, true); //$NON-NLS-1$ //$NON-NLS-2$
		reference(referenceBase, "package", "PACKAGE-REF", arPackage, 1); //$NON-NLS-1$ //$NON-NLS-2$

		containment(swComponentType, "ports", "PORTS", "PORT", portPrototype, types); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		containment(swComponentType, "portGroups", "PORT-GROUPS", "PORT-GROUP", portGroup, roles); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		typeReference(pPortPrototype, "providedInterface", "PROVIDED-INTERFACE-TREF", portInterface); //$NON-NLS-1$ //$NON-NLS-2$
		typeReference(rPortPrototype, "requiredInterface", "REQUIRED-INTERFACE-TREF", portInterface); //$NON-NLS-1$ //$NON-NLS-2$
		containment(portGroup, "innerGroups", "INNER-GROUP-IREFS", "INNER-GROUP-IREF", innerPortGroup, roles); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		containment(composition, "components", "COMPONENTS", "COMPONENT", swComponentPrototype, types); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		containment(composition, "connectors", "CONNECTORS", "CONNECTOR", swConnector, types); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		containment(swComponentPrototype, "variationPoint", "VARIATION-POINT", null, variationPoint); //$NON-NLS-1$ //$NON-NLS-2$
		typeReference(swComponentPrototype, "type", "TYPE-TREF", swComponentType); //$NON-NLS-1$ //$NON-NLS-2$
		containment(variationPoint, "swSyscond", "SW-SYSCOND", null, conditionByFormula); //$NON-NLS-1$ //$NON-NLS-2$
		// mixed content: text and SYSC-REFs in the feature map 'mixed'; the references are derived from it
		METADATA.setContentKind(conditionByFormula, ExtendedMetaData.MIXED_CONTENT);
		EAttribute mixed = attribute(conditionByFormula, "mixed", ":mixed", EcorePackage.Literals.EFEATURE_MAP_ENTRY, true); //$NON-NLS-1$ //$NON-NLS-2$
		mixed.setUpperBound(-1);
		METADATA.setFeatureKind(mixed, ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
		EReference syscs = reference(conditionByFormula, "syscs", "SYSC-REF", swSystemconst, -1); //$NON-NLS-1$ //$NON-NLS-2$
		syscs.setDerived(true);
		syscs.setTransient(true);
		syscs.setVolatile(true);
		METADATA.setGroup(syscs, mixed);
		// role wrapper with reference elements: DATA-TYPE-MAPPING-REFS/DATA-TYPE-MAPPING-REF
		EReference dataTypeMappings = wrapped(composition, "dataTypeMappings", "DATA-TYPE-MAPPING-REFS", "DATA-TYPE-MAPPING-REF", dataTypeMappingSet, roles); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EcoreUtil.setAnnotation(dataTypeMappings, ExtendedMetaData.ANNOTATION_URI, "ordered", "false"); //$NON-NLS-1$ //$NON-NLS-2$

		containment(assemblySwConnector, "provider", "PROVIDER-IREF", null, pPortInComposition); //$NON-NLS-1$ //$NON-NLS-2$
		containment(assemblySwConnector, "requester", "REQUESTER-IREF", null, rPortInComposition); //$NON-NLS-1$ //$NON-NLS-2$
		containment(delegationSwConnector, "innerPort", "INNER-PORT-IREF", null, portInComposition); //$NON-NLS-1$ //$NON-NLS-2$
		reference(delegationSwConnector, "outerPort", "OUTER-PORT-REF", portPrototype, 1); //$NON-NLS-1$ //$NON-NLS-2$
		reference(portInComposition, "contextComponent", "CONTEXT-COMPONENT-REF", swComponentPrototype, 1); //$NON-NLS-1$ //$NON-NLS-2$
		reference(pPortInComposition, "targetPPort", "TARGET-P-PORT-REF", pPortPrototype, 1); //$NON-NLS-1$ //$NON-NLS-2$
		reference(rPortInComposition, "targetRPort", "TARGET-R-PORT-REF", rPortPrototype, 1); //$NON-NLS-1$ //$NON-NLS-2$
		reference(innerPortGroup, "contexts", "CONTEXT-REF", swComponentPrototype, -1); //$NON-NLS-1$ //$NON-NLS-2$
		reference(innerPortGroup, "target", "TARGET-REF", portGroup, 1); //$NON-NLS-1$ //$NON-NLS-2$
		containment(innerPortGroup, "indexedTarget", "INDEXED-TARGET", null, indexedPortGroupTarget); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(indexedPortGroupTarget, "index", "INDEX", EcorePackage.Literals.EINTEGER_OBJECT, true); //$NON-NLS-1$ //$NON-NLS-2$
		reference(indexedPortGroupTarget, "portGroup", "PORT-GROUP-REF", portGroup, 1); //$NON-NLS-1$ //$NON-NLS-2$

		containment(senderReceiverInterface, "dataElements", "DATA-ELEMENTS", "DATA-ELEMENT", variableDataPrototype, types); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// [TPS_XMLSPR_00016], 0000: the content of SW-DATA-DEF-PROPS stands in VARIABLE-DATA-PROTOTYPE
		containment(variableDataPrototype, "swDataDefProps", "SW-DATA-DEF-PROPS", null, swDataDefProps, "xml.roleElement", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attribute(swDataDefProps, "swCalibrationAccess", "SW-CALIBRATION-ACCESS", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$ //$NON-NLS-2$
		reference(swDataDefProps, "baseType", "BASE-TYPE-REF", swBaseType, 1); //$NON-NLS-1$ //$NON-NLS-2$
		// a reference list in a role wrapper, in the 0000 composite (no AUTOSAR 4 element has one there)
		wrapped(swDataDefProps, "alternativeBaseTypes", "ALTERNATIVE-BASE-TYPE-REFS", "ALTERNATIVE-BASE-TYPE-REF", swBaseType, roles); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// [TPS_XMLSPR_00012], 0101: INIT-VALUE/NUMERICAL-VALUE-SPECIFICATION
		containment(variableDataPrototype, "initValue", "INIT-VALUE", null, valueSpecification, "xml.typeElement", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attribute(numericalValueSpecification, "value", "VALUE", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(applicationValueSpecification, "category", "CATEGORY", EcorePackage.Literals.ESTRING, true); //$NON-NLS-1$ //$NON-NLS-2$
		// [TPS_XMLSPR_00015], 0001: SW-VALUE-CONT in APPLICATION-VALUE-SPECIFICATION
		containment(applicationValueSpecification, "swValueCont", "SW-VALUE-CONT", null, swValueCont, "xml.roleElement", "false", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"xml.typeElement", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		EAttribute values = attribute(swValueCont, "swValuesPhys", "V", EcorePackage.Literals.EDOUBLE_OBJECT, true); //$NON-NLS-1$ //$NON-NLS-2$
		values.setUpperBound(-1);
		tag(values, "xml.namePlural", "SW-VALUES-PHYS", "xml.roleWrapperElement", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// As in a generated metamodel, many-valued references keep the DEST and INDEX of each value, and
		// many-valued numbers are numerical lists; EMF keeps feature maps and the features derived from them
		for (EClassifier eClass : eINSTANCE.getEClassifiers()) {
			for (final EStructuralFeature feature : ((EClass) eClass).getEStructuralFeatures()) {
				if (feature.isMany() && !feature.isDerived() && !FeatureMapUtil.isFeatureMap(feature)
						&& !(feature instanceof EReference && ((EReference) feature).isContainment())) {
					((EStructuralFeatureImpl) feature).setSettingDelegate(new EStructuralFeatureImpl.InternalSettingDelegateMany(
							EStructuralFeatureImpl.InternalSettingDelegateMany.DATA_DYNAMIC, Object.class, feature) {
						@Override
						protected EStructuralFeature.Setting createDynamicSetting(InternalEObject owner) {
							int featureID = owner.eClass().getFeatureID(feature);
							return feature instanceof EReference ? new ReferringList(owner, featureID) : new NumericalList(owner, featureID);
						}
					});
				}
			}
		}
		EPackage.Registry.INSTANCE.put(NS_URI, eINSTANCE);
		MetaModelDescriptorRegistry.INSTANCE.addDescriptor(RELEASE);
	}

	private Autosar40Package() {
	}

	private static EClass eClass(Class<?> instanceClass, String xmlName, EClass... superTypes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(instanceClass.getSimpleName());
		eClass.setInstanceClass(instanceClass);
		eClass.setAbstract(java.lang.reflect.Modifier.isAbstract(instanceClass.getModifiers()));
		eClass.getESuperTypes().addAll(java.util.Arrays.asList(superTypes));
		eINSTANCE.getEClassifiers().add(eClass);
		METADATA.setName(eClass, xmlName);
		METADATA.setContentKind(eClass, ExtendedMetaData.ELEMENT_ONLY_CONTENT);
		tag(eClass, "xml.name", xmlName); //$NON-NLS-1$
		return eClass;
	}

	private static <F extends EStructuralFeature> F feature(EClass owner, F feature, String name, String xmlName, EClassifier type,
			boolean isElement) {
		feature.setName(name);
		feature.setEType(type);
		owner.getEStructuralFeatures().add(feature);
		((EStructuralFeatureImpl) feature).setContainerClass(owner.getInstanceClass());
		METADATA.setName(feature, xmlName);
		METADATA.setFeatureKind(feature, isElement ? ExtendedMetaData.ELEMENT_FEATURE : ExtendedMetaData.ATTRIBUTE_FEATURE);
		if (isElement) {
			METADATA.setNamespace(feature, NS_URI);
		}
		tag(feature, "xml.name", xmlName); //$NON-NLS-1$
		return feature;
	}

	private static EAttribute attribute(EClass owner, String name, String xmlName, EClassifier type, boolean isElement) {
		return feature(owner, EcoreFactory.eINSTANCE.createEAttribute(), name, xmlName, type, isElement);
	}

	private static EReference reference(EClass owner, String name, String xmlName, EClass type, int upperBound) {
		EReference reference = feature(owner, EcoreFactory.eINSTANCE.createEReference(), name, xmlName, type, true);
		reference.setUpperBound(upperBound);
		return reference;
	}

	private static void typeReference(EClass owner, String name, String xmlName, EClass type) {
		EcoreUtil.setAnnotation(reference(owner, name, xmlName, type, 1), "Stereotype", "Stereotype", "isOfType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * A containment; with a role (or type) name, a many-valued one in a role wrapper named xmlName.
	 */
	private static EReference containment(EClass owner, String name, String xmlName, String role, EClass type, String... taggedValues) {
		EReference reference = wrapped(owner, name, xmlName, role, type, taggedValues);
		reference.setContainment(true);
		return reference;
	}

	/**
	 * A reference; with a role (or type) name, a many-valued one in a role wrapper named xmlName.
	 */
	private static EReference wrapped(EClass owner, String name, String xmlName, String role, EClass type, String... taggedValues) {
		EReference reference = reference(owner, name, xmlName, type, role == null ? 1 : -1);
		if (role != null) {
			tag(reference, "xml.name", role, "xml.namePlural", xmlName); //$NON-NLS-1$ //$NON-NLS-2$
		}
		tag(reference, taggedValues);
		return reference;
	}

	private static void tag(EModelElement element, String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			EcoreUtil.setAnnotation(element, "TaggedValues", keysAndValues[i], keysAndValues[i + 1]); //$NON-NLS-1$
		}
	}
}
