package org.melvevan.eel.serialization;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.FeatureNotFoundException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.SAXXMLHandler;

/**
 * A SAXXMLHandler whose feature handling has hooks: which object is on top, which feature (and which
 * object taking it) an element stands for, and how a reference element is handled.
 */
public class ExtendedSAXXMLHandler2 extends SAXXMLHandler {

	/**
	 * Returned by {@link #extendedGetFeature(EObject, String, String)} for an element that is consumed
	 * without anything being pushed.
	 */
	protected static final EStructuralFeatureDescriptor SKIPPED_FEATURE = new EStructuralFeatureDescriptor(null, null);

	public ExtendedSAXXMLHandler2(XMLResource xmiResource, XMLHelper helper, Map<?, ?> options) {
		super(xmiResource, helper, options);
	}

	/**
	 * As in {@link org.eclipse.emf.ecore.xmi.impl.XMLHandler#handleFeature(String, String)}, with the
	 * object, the feature and the reference handling taken from the hooks.
	 */
	@Override
	protected void handleFeature(String prefix, String name) {
		EObject peekObject = extendedPeekEObject();
		if (peekObject == null) {
			types.push(ERROR_TYPE);
			error(new FeatureNotFoundException(name, null, getLocation(), getLineNumber(), getColumnNumber()));
			return;
		}
		EStructuralFeatureDescriptor descriptor = extendedGetFeature(peekObject, prefix, name);
		if (descriptor == SKIPPED_FEATURE) {
			return;
		}
		peekObject = descriptor.getEObject();
		EStructuralFeature feature = descriptor.getEStructuralFeature();
		if (feature == null) {
			handleUnknownFeature(prefix, name, true, peekObject, null);
			return;
		}
		int kind = helper.getFeatureKind(feature);
		if (kind == XMLHelper.DATATYPE_SINGLE || kind == XMLHelper.DATATYPE_IS_MANY) {
			objects.push(null);
			mixedTargets.push(null);
			types.push(feature);
			if (!isNull()) {
				text = new StringBuffer();
			}
		} else if (extendedMetaData != null && !((EReference) feature).isContainment() && !((EReference) feature).isResolveProxies()
				&& extendedMetaData.getFeatureKind(feature) != ExtendedMetaData.UNSPECIFIED_FEATURE) {
			isIDREF = true;
			objects.push(null);
			mixedTargets.push(null);
			types.push(feature);
			text = new StringBuffer();
		} else {
			handleContainmentOrProxyResolvingOrUnspecifiedFeature(peekObject, feature, prefix, name);
		}
	}

	protected EObject extendedPeekEObject() {
		return objects.peekEObject();
	}

	protected EStructuralFeatureDescriptor extendedGetFeature(EObject peekObject, String prefix, String name) {
		return new EStructuralFeatureDescriptor(peekObject, getFeature(peekObject, prefix, name, true));
	}

	protected void handleContainmentOrProxyResolvingOrUnspecifiedFeature(EObject peekObject, EStructuralFeature feature, String prefix,
			String name) {
		createObject(peekObject, feature);
		doHandleContainmentOrProxyResolvingOrUnspecifiedFeature(objects.peekEObject(), (EReference) feature);
	}

	/**
	 * The tail of EMF's handling of a reference element, once its object is created: a simple feature
	 * of a contained object, or text that names a proxy.
	 */
	protected void doHandleContainmentOrProxyResolvingOrUnspecifiedFeature(EObject childObject, EReference eReference) {
		if (childObject == null || extendedMetaData == null) {
			return;
		}
		if (eReference.isContainment()) {
			EStructuralFeature simpleFeature = extendedMetaData.getSimpleFeature(childObject.eClass());
			if (simpleFeature != null) {
				isSimpleFeature = true;
				isIDREF = simpleFeature instanceof EReference;
				objects.push(null);
				mixedTargets.push(null);
				types.push(simpleFeature);
				text = new StringBuffer();
			}
		} else if (!childObject.eIsProxy()) {
			text = new StringBuffer();
		}
	}
}
