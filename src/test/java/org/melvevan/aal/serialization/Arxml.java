package org.melvevan.aal.serialization;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.melvevan.aal.common.resource.AutosarURIFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

import autosar40.Autosar40Package;

/**
 * Loads and saves ARXML text through {@link AutosarXMLResource}, and reads the model by paths.
 */
final class Arxml {

	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AUTOSAR xmlns=\"http://autosar.org/schema/r4.0\">\n"
			+ "<AR-PACKAGES><AR-PACKAGE><SHORT-NAME>P</SHORT-NAME>";
	static final String TAIL = "</AR-PACKAGE></AR-PACKAGES></AUTOSAR>\n";

	/** In package /P: the default base "types" (/P/T) and the base "ifs" (/P/I). */
	static final String REFERENCE_BASES = "<REFERENCE-BASES>"
			+ "<REFERENCE-BASE><SHORT-LABEL>types</SHORT-LABEL><IS-DEFAULT>true</IS-DEFAULT><PACKAGE-REF DEST=\"AR-PACKAGE\">/P/T</PACKAGE-REF></REFERENCE-BASE>"
			+ "<REFERENCE-BASE><SHORT-LABEL>ifs</SHORT-LABEL><IS-DEFAULT>false</IS-DEFAULT><PACKAGE-REF DEST=\"AR-PACKAGE\">/P/I</PACKAGE-REF></REFERENCE-BASE>"
			+ "</REFERENCE-BASES>";

	/** Composition /P/m with the DATA-TYPE-MAPPING-REFS /P/Zmaps (INDEX 2), /P/Amaps, /P/Zmaps again and /P/Mmaps. */
	static final String DATA_TYPE_MAPPINGS = "<COMPOSITION-SW-COMPONENT-TYPE><SHORT-NAME>m</SHORT-NAME><DATA-TYPE-MAPPING-REFS>"
			+ "<DATA-TYPE-MAPPING-REF DEST=\"DATA-TYPE-MAPPING-SET\" INDEX=\"2\">/P/Zmaps</DATA-TYPE-MAPPING-REF>"
			+ "<DATA-TYPE-MAPPING-REF DEST=\"DATA-TYPE-MAPPING-SET\">/P/Amaps</DATA-TYPE-MAPPING-REF>"
			+ "<DATA-TYPE-MAPPING-REF DEST=\"DATA-TYPE-MAPPING-SET\">/P/Zmaps</DATA-TYPE-MAPPING-REF>"
			+ "<DATA-TYPE-MAPPING-REF DEST=\"DATA-TYPE-MAPPING-SET\">/P/Mmaps</DATA-TYPE-MAPPING-REF>"
			+ "</DATA-TYPE-MAPPING-REFS></COMPOSITION-SW-COMPONENT-TYPE>";

	private Arxml() {
	}

	/** Loads the text; a load that reports errors keeps what it read. */
	static AutosarXMLResource load(String xml) {
		AutosarXMLResource resource = new AutosarXMLResource(URI.createURI("test.arxml"), Autosar40Package.RELEASE);
		try {
			resource.load(new ByteArrayInputStream(xml.getBytes(UTF_8)), null);
		} catch (IOException exception) {
			if (resource.getErrors().isEmpty()) {
				throw new AssertionError(exception);
			}
		}
		return resource;
	}

	/** Loads the content of package /P. */
	static AutosarXMLResource loadPackage(String content) {
		return load(HEAD + content + TAIL);
	}

	static String save(Resource resource) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resource.save(out, null);
		return out.toString(UTF_8);
	}

	/** The referrable at the absolute qualified name. */
	static EObject find(Resource resource, String path) {
		for (Iterator<EObject> all = resource.getAllContents(); all.hasNext();) {
			EObject object = all.next();
			if (path.equals(path(object))) {
				return object;
			}
		}
		throw new AssertionError("no " + path);
	}

	static Object value(EObject object, String feature) {
		return object.eGet(object.eClass().getEStructuralFeature(feature), false);
	}

	/** The path of a proxy or referrable. */
	static String path(Object object) {
		return AutosarURIFactory.getAbsoluteQualifiedName(object);
	}

	/** The path of the reference's target. */
	static String ref(EObject object, String feature) {
		return path(value(object, feature));
	}

	static String messages(List<Resource.Diagnostic> diagnostics) {
		StringBuilder text = new StringBuilder();
		for (Resource.Diagnostic diagnostic : diagnostics) {
			text.append(diagnostic.getLine()).append(": ").append(diagnostic.getMessage()).append('\n');
		}
		return text.toString();
	}
}
