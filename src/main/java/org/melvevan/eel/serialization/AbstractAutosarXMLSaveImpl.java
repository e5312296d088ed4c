package org.melvevan.eel.serialization;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.impl.XMLSaveImpl;
import org.eclipse.sphinx.emf.metamodel.IMetaModelDescriptor;

/**
 * An XMLSaveImpl that writes AUTOSAR's composite property representations and names each element by
 * {@link #getFeatureName(EObject, EStructuralFeature)}.
 */
public abstract class AbstractAutosarXMLSaveImpl extends XMLSaveImpl {

	/**
	 * What a converting save knows of the release the resource is written for.
	 */
	public interface Converter {

		IMetaModelDescriptor getResourceVersionDescriptor();
	}

	/**
	 * The converter of a converting save; null for a plain save.
	 */
	protected Converter converter;

	public AbstractAutosarXMLSaveImpl(XMLHelper helper) {
		super(helper);
	}

	public AbstractAutosarXMLSaveImpl(Map<?, ?> options, XMLHelper helper, String encoding) {
		super(options, helper, encoding);
	}

	@Override
	protected void saveElement(EObject object, EStructuralFeature feature) {
		if (saveCompositePropertyRepresentation0016(object, feature) || saveCompositePropertyRepresentation0015(object, feature)) {
			return;
		}
		doc.startElement(getFeatureName(object, feature));
		if (saveCompositePropertyRepresentation0012(object, feature)) {
			// The type element was written inside the role element
			doc.endElement();
			return;
		}
		if (object.eClass() != feature.getEType()) {
			saveTypeAttribute(object.eClass());
		}
		saveElementID(object);
	}

	/**
	 * The XMLSaveImpl kind (such as DATATYPE_SINGLE) of the feature.
	 */
	protected int featureKind(EStructuralFeature feature) {
		EClass eClass = feature.getEContainingClass();
		EStructuralFeature[] features = featureTable.getFeatures(eClass);
		int[] kinds = featureTable.getKinds(eClass, features);
		for (int i = 0; i < features.length; i++) {
			if (features[i] == feature) {
				return kinds[i];
			}
		}
		return TRANSIENT;
	}

	/**
	 * The object whose feature map is being saved.
	 */
	private EObject featureMapOwner;

	@Override
	protected boolean saveElementFeatureMap(EObject object, EStructuralFeature feature) {
		EObject outerOwner = featureMapOwner;
		featureMapOwner = object;
		boolean saved = super.saveElementFeatureMap(object, feature);
		featureMapOwner = outerOwner;
		return saved;
	}

	/**
	 * Hands EMF's call on to {@link #saveFeatureMapElementReference(EObject, EReference, EObject)}.
	 */
	@Override
	protected void saveFeatureMapElementReference(EObject object, EReference feature) {
		saveFeatureMapElementReference(featureMapOwner, feature, object);
	}

	/**
	 * A reference in a feature map, with the object that owns the feature map; as EMF saves it.
	 */
	protected void saveFeatureMapElementReference(EObject owner, EReference feature, EObject object) {
		super.saveFeatureMapElementReference(object, feature);
	}

	protected String getFeatureName(EObject object, EStructuralFeature feature) {
		return helper.getQName(feature);
	}

	/**
	 * [TPS_XMLSPR_00012]: writes the type element inside the role element; true when it did.
	 */
	protected abstract boolean saveCompositePropertyRepresentation0012(EObject object, EStructuralFeature feature);

	/**
	 * [TPS_XMLSPR_00015]: writes the type element in the owner's element; true when it did.
	 */
	protected abstract boolean saveCompositePropertyRepresentation0015(EObject object, EStructuralFeature feature);

	/**
	 * [TPS_XMLSPR_00016]: writes the object's content in the owner's element; true when it did.
	 */
	protected abstract boolean saveCompositePropertyRepresentation0016(EObject object, EStructuralFeature feature);
}
