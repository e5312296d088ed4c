package org.melvevan.aal.serialization.example;

import gautosar.ggenericstructure.ginfrastructure.GReferrable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.melvevan.aal.serialization.AutosarXMLResource;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;

import autosar40.Autosar40Package;

/**
 * Loads an ARXML 4 file into the AUTOSAR 4 metamodel stand-in, prints it as a tree with its errors
 * and warnings, and saves it to another file.
 */
public final class ArxmlExample {

	private ArxmlExample() {
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: ArxmlExample <input.arxml> <output.arxml>"); //$NON-NLS-1$
			System.exit(2);
		}
		AutosarXMLResource resource = new AutosarXMLResource(URI.createFileURI(args[0]), Autosar40Package.RELEASE);
		try {
			resource.load(null);
		} catch (IOException exception) {
			// The errors are printed below; the resource holds what was read
			if (resource.getErrors().isEmpty()) {
				throw exception;
			}
		}
		for (EObject root : resource.getContents()) {
			print(root, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		print("Error", resource.getErrors()); //$NON-NLS-1$
		print("Warning", resource.getWarnings()); //$NON-NLS-1$
		resource.setURI(URI.createFileURI(args[1]));
		resource.save(null);
		System.out.println("Saved to " + args[1]); //$NON-NLS-1$
	}

	private static void print(String kind, List<Resource.Diagnostic> diagnostics) {
		for (Resource.Diagnostic diagnostic : diagnostics) {
			System.out.println(kind + " at line " + diagnostic.getLine() + ": " + diagnostic.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The object's XML type name and SHORT-NAME, then its attributes, references and contents; mixed
	 * content in document order, its text quoted.
	 */
	private static void print(EObject object, String role, String indent) {
		String shortName = object instanceof GReferrable ? " " + ((GReferrable) object).gGetShortName() : ""; //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println(indent + role + ExtendedMetaData.INSTANCE.getName(object.eClass()) + shortName);
		for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
			// a derived feature's values are printed with the feature map they are derived from
			if (!object.eIsSet(feature) || "SHORT-NAME".equals(ExtendedMetaData.INSTANCE.getName(feature)) || feature.isDerived()) { //$NON-NLS-1$
				continue;
			}
			Object value = object.eGet(feature, false);
			for (Object element : feature.isMany() ? (List<?>) value : Collections.singletonList(value)) {
				if (element instanceof FeatureMap.Entry && FeatureMapUtil.isText((FeatureMap.Entry) element)) {
					System.out.println(indent + "  \"" + ((FeatureMap.Entry) element).getValue() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (element instanceof FeatureMap.Entry) {
					print(((FeatureMap.Entry) element).getEStructuralFeature(), ((FeatureMap.Entry) element).getValue(), indent);
				} else {
					print(feature, element, indent);
				}
			}
		}
	}

	private static void print(EStructuralFeature feature, Object element, String indent) {
		String name = ExtendedMetaData.INSTANCE.getName(feature);
		if (feature instanceof EAttribute) {
			System.out.println(indent + "  " + name + " = " + element); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (((EReference) feature).isContainment()) {
			print((EObject) element, name + ": ", indent + "  "); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			System.out.println(indent + "  " + name + " -> " + AutosarURIFactory.getAbsoluteQualifiedName(element) + " (" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ ExtendedMetaData.INSTANCE.getName(((EObject) element).eClass()) + ")"); //$NON-NLS-1$
		}
	}
}
