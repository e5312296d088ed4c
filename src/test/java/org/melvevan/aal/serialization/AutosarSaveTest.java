/*
 * These tests check how an AutosarXMLResource is saved to ARXML text. Each test builds a resource,
 * either from the sample file or from XML fragments through the Arxml helpers. Some tests then
 * change the model through EMF's reflective eSet before saving it to a string. They check the
 * result by substring matching or by reloading it and comparing it with the original model. The
 * cases covered are the round trip, composite and wrapped elements, reference attributes,
 * references inside mixed text, and list sorting by release.
 */
package org.melvevan.aal.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.melvevan.aal.serialization.Arxml.find;
import static org.melvevan.aal.serialization.Arxml.loadPackage;
import static org.melvevan.aal.serialization.Arxml.save;
import static org.melvevan.aal.serialization.Arxml.value;

import org.melvevan.aal.common.metamodel.AutosarMetaModelVersionData;
import org.melvevan.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Test;

import autosar40.Autosar40Package;

public class AutosarSaveTest {

	/** The saved text without the white space between elements. */
	private static String saveCompact(AutosarXMLResource resource) throws Exception {
		// The regex removes only white space that lies between a '>' and the next '<'. For
		// example, "<A>\n  <B>" becomes "<A><B>", while element text is left unchanged. This lets
		// the expected strings ignore indentation.
		return save(resource).replaceAll(">\\s+<", "><"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void savedSampleLoadsBackToTheSameModel() throws Exception {
		AutosarXMLResource resource = new AutosarXMLResource(URI.createFileURI("example/sample.arxml"), Autosar40Package.RELEASE);
		resource.load(null);

		String saved = save(resource);
		AutosarXMLResource reloaded = Arxml.load(saved);

		assertEquals("", Arxml.messages(reloaded.getErrors()));
		// EqualityHelper compares the two content trees feature by feature, so every attribute and
		// reference must survive the save and the reload.
		assertTrue(new EcoreUtil.EqualityHelper().equals(resource.getContents(), reloaded.getContents()));
		assertTrue(saved, saved.contains("<AUTOSAR xmlns=\"http://autosar.org/schema/r4.0\">"));
		// The saved root must not declare or use the xsi prefix; the namespace appears only as the
		// default xmlns.
		assertFalse(saved, saved.contains("xsi:"));
	}

	/** A -REF list in a role wrapper, in the 0000 composite SW-DATA-DEF-PROPS. */
	private static final String ALTERNATIVES = "<ALTERNATIVE-BASE-TYPE-REFS><ALTERNATIVE-BASE-TYPE-REF DEST=\"SW-BASE-TYPE\">/P/a</ALTERNATIVE-BASE-TYPE-REF>"
			+ "</ALTERNATIVE-BASE-TYPE-REFS>";

	@Test
	public void compositePropertyRepresentationsAndRoleWrappersAreWritten() throws Exception {
		AutosarXMLResource resource = loadPackage("<ELEMENTS><SENDER-RECEIVER-INTERFACE><SHORT-NAME>I</SHORT-NAME><DATA-ELEMENTS>"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>d</SHORT-NAME><SW-CALIBRATION-ACCESS>READ-WRITE</SW-CALIBRATION-ACCESS>" + ALTERNATIVES
				+ "<INIT-VALUE><APPLICATION-VALUE-SPECIFICATION><SW-VALUE-CONT><SW-VALUES-PHYS><V>3</V><V>0.5</V></SW-VALUES-PHYS></SW-VALUE-CONT>"
				+ "</APPLICATION-VALUE-SPECIFICATION></INIT-VALUE></VARIABLE-DATA-PROTOTYPE></DATA-ELEMENTS></SENDER-RECEIVER-INTERFACE>"
				+ "</ELEMENTS><AR-PACKAGES><AR-PACKAGE><SHORT-NAME>Empty</SHORT-NAME></AR-PACKAGE></AR-PACKAGES>");
		// The timestamp is set on the SW-DATA-DEF-PROPS object. Its content is written straight
		// inside VARIABLE-DATA-PROTOTYPE with no element of its own, as the first check below
		// shows. The last check expects the value "now" to be absent from the output.
		EObject props = (EObject) value(find(resource, "/P/I/d"), "swDataDefProps");
		props.eSet(props.eClass().getEStructuralFeature("timestamp"), "now");

		String saved = saveCompact(resource);

		assertTrue(saved, saved.contains("<ELEMENTS><SENDER-RECEIVER-INTERFACE><SHORT-NAME>I</SHORT-NAME><DATA-ELEMENTS><VARIABLE-DATA-PROTOTYPE>"
				+ "<SHORT-NAME>d</SHORT-NAME><SW-CALIBRATION-ACCESS>READ-WRITE</SW-CALIBRATION-ACCESS>" + ALTERNATIVES
				+ "<INIT-VALUE><APPLICATION-VALUE-SPECIFICATION><SW-VALUE-CONT><SW-VALUES-PHYS><V>3</V><V>0.5</V></SW-VALUES-PHYS></SW-VALUE-CONT>"
				+ "</APPLICATION-VALUE-SPECIFICATION></INIT-VALUE></VARIABLE-DATA-PROTOTYPE></DATA-ELEMENTS>"));
		// An AR-PACKAGE with nothing but a short name is still written, together with its
		// AR-PACKAGES wrapper.
		assertTrue(saved, saved.contains("<AR-PACKAGES><AR-PACKAGE><SHORT-NAME>Empty</SHORT-NAME></AR-PACKAGE></AR-PACKAGES>"));
		assertFalse(saved, saved.contains("now"));
	}

	@Test
	public void referencesKeepDestIndexAndBase() throws Exception {
		AutosarXMLResource resource = loadPackage(Arxml.REFERENCE_BASES + "<ELEMENTS><APPLICATION-SW-COMPONENT-TYPE><SHORT-NAME>C</SHORT-NAME><PORTS>"
				+ "<P-PORT-PROTOTYPE><SHORT-NAME>a</SHORT-NAME><PROVIDED-INTERFACE-TREF DEST=\"SENDER-RECEIVER-INTERFACE\">/P/I/S</PROVIDED-INTERFACE-TREF></P-PORT-PROTOTYPE>"
				+ "</PORTS></APPLICATION-SW-COMPONENT-TYPE><SENDER-RECEIVER-INTERFACE><SHORT-NAME>S</SHORT-NAME><DATA-ELEMENTS>"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>v1</SHORT-NAME><BASE-TYPE-REF DEST=\"AR-PACKAGE\" INDEX=\"3\">/P/T/u8</BASE-TYPE-REF></VARIABLE-DATA-PROTOTYPE>"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>v2</SHORT-NAME><SW-CALIBRATION-ACCESS>x</SW-CALIBRATION-ACCESS></VARIABLE-DATA-PROTOTYPE>"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>v3</SHORT-NAME><SW-CALIBRATION-ACCESS>x</SW-CALIBRATION-ACCESS></VARIABLE-DATA-PROTOTYPE>"
				+ "</DATA-ELEMENTS></SENDER-RECEIVER-INTERFACE><SW-BASE-TYPE><SHORT-NAME>u16</SHORT-NAME></SW-BASE-TYPE></ELEMENTS>");
		// v2 refers to an element of the model, v3 to one that has no path
		EObject props2 = (EObject) value(find(resource, "/P/S/v2"), "swDataDefProps");
		// v2 gets a base type that is part of the model, so its DEST is expected to come from the
		// target's class (SW-BASE-TYPE). Its path /P/u16 is expected in full.
		props2.eSet(props2.eClass().getEStructuralFeature("baseType"), find(resource, "/P/u16"));
		EObject props3 = (EObject) value(find(resource, "/P/S/v3"), "swDataDefProps");
		// The object is created from the same EClass as u16 but is never added to a container, so
		// it has no path. The check for v3 expects no BASE-TYPE-REF to be written for it.
		EObject pathless = Autosar40Package.eINSTANCE.getEFactoryInstance().create(find(resource, "/P/u16").eClass());
		props3.eSet(props3.eClass().getEStructuralFeature("baseType"), pathless);

		String saved = saveCompact(resource);

		// The path /P/I/S is written relative to the base "ifs" as just "S", with a BASE
		// attribute. The target does not need to resolve, because the interface named S lives at
		// /P/S.
		assertTrue(saved, saved.contains("<PROVIDED-INTERFACE-TREF DEST=\"SENDER-RECEIVER-INTERFACE\" BASE=\"ifs\">S</PROVIDED-INTERFACE-TREF>"));
		// The DEST and INDEX read from the input are kept as they were, even though DEST names
		// AR-PACKAGE. The path becomes "u8", with no BASE attribute.
		assertTrue(saved, saved.contains("<BASE-TYPE-REF DEST=\"AR-PACKAGE\" INDEX=\"3\">u8</BASE-TYPE-REF>"));
		assertTrue(saved, saved.contains("<SHORT-NAME>v2</SHORT-NAME><SW-CALIBRATION-ACCESS>x</SW-CALIBRATION-ACCESS>"
				+ "<BASE-TYPE-REF DEST=\"SW-BASE-TYPE\">/P/u16</BASE-TYPE-REF></VARIABLE-DATA-PROTOTYPE>"));
		assertTrue(saved, saved.contains("<SHORT-NAME>v3</SHORT-NAME><SW-CALIBRATION-ACCESS>x</SW-CALIBRATION-ACCESS></VARIABLE-DATA-PROTOTYPE>"));
	}

	@Test
	public void referencesInMixedContentAreWrittenInTheirTextAsReferenceElements() throws Exception {
		// %s is filled in twice: first with /P/T/Other to build the input, then with Other for the
		// expected output. The escaped "&amp;&amp;" and "&lt;" must come back unchanged. The two
		// SYSC-REFs sit inside the text of SW-SYSCOND.
		String syscond = "<SW-SYSCOND><SYSC-REF DEST=\"SW-SYSTEMCONST\">/P/Variant</SYSC-REF> == 1 &amp;&amp; "
				+ "<SYSC-REF DEST=\"SW-SYSTEMCONST\">%s</SYSC-REF> &lt; 3</SW-SYSCOND>";
		AutosarXMLResource resource = loadPackage(Arxml.REFERENCE_BASES + "<ELEMENTS><COMPOSITION-SW-COMPONENT-TYPE><SHORT-NAME>C</SHORT-NAME>"
				+ "<COMPONENTS><SW-COMPONENT-PROTOTYPE><SHORT-NAME>x</SHORT-NAME><VARIATION-POINT>" + String.format(syscond, "/P/T/Other")
				+ "</VARIATION-POINT></SW-COMPONENT-PROTOTYPE></COMPONENTS></COMPOSITION-SW-COMPONENT-TYPE></ELEMENTS>");

		String saved = save(resource);

		assertTrue(saved, saved.contains(String.format(syscond, "Other")));
		// The relative form "Other" must reload to the same model as the absolute path that was
		// read in.
		assertTrue(new EcoreUtil.EqualityHelper().equals(resource.getContents(), Arxml.load(saved).getContents()));
	}

	@Test
	public void unorderedListsAreSortedFromRelease430On() throws Exception {
		String elements = "<ELEMENTS><SW-BASE-TYPE><SHORT-NAME>b</SHORT-NAME></SW-BASE-TYPE><SW-BASE-TYPE><SHORT-NAME>a</SHORT-NAME></SW-BASE-TYPE>";
		String mapping = "<DATA-TYPE-MAPPING-REF DEST=\"DATA-TYPE-MAPPING-SET\"";
		String zmaps = mapping + " INDEX=\"2\">/P/Zmaps</DATA-TYPE-MAPPING-REF>";
		String amaps = mapping + ">/P/Amaps</DATA-TYPE-MAPPING-REF>";
		String mmaps = mapping + ">/P/Mmaps</DATA-TYPE-MAPPING-REF>";
		AutosarXMLResource resource = loadPackage(elements + Arxml.DATA_TYPE_MAPPINGS + "</ELEMENTS>");
		String saved = saveCompact(resource);
		assertTrue(saved, saved.contains(elements));
		// Before the release option is set, the save keeps the order that was read: elements b
		// then a, and references Zmaps, Amaps, Mmaps.
		assertTrue(saved, saved.contains(zmaps + amaps + mmaps));

		// This option is put into the resource's default save options, so every later save of this
		// resource targets release 4.3.0.
		resource.getDefaultSaveOptions().put(AutosarXMLResource.OPTION_RESOURCE_VERSION_DESCRIPTOR,
				new AutosarReleaseDescriptor(Autosar40Package.NS_URI, new AutosarMetaModelVersionData(4, 3, 0)));
		saved = saveCompact(resource);

		// The elements under ELEMENTS are now sorted by short name, so a comes before b.
		assertTrue(saved, saved.contains("<ELEMENTS><SW-BASE-TYPE><SHORT-NAME>a</SHORT-NAME></SW-BASE-TYPE><SW-BASE-TYPE><SHORT-NAME>b</SHORT-NAME>"));
		// references by path, each with the DEST and INDEX of its own position in the model
		assertTrue(saved, saved.contains(amaps + mmaps + zmaps));
	}
}
