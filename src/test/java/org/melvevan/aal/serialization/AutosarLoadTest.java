package org.melvevan.aal.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.melvevan.aal.serialization.Arxml.find;
import static org.melvevan.aal.serialization.Arxml.loadPackage;
import static org.melvevan.aal.serialization.Arxml.messages;
import static org.melvevan.aal.serialization.Arxml.ref;
import static org.melvevan.aal.serialization.Arxml.value;

import java.util.Arrays;
import java.util.List;

import org.melvevan.aal.common.util.IReferringEList;
import org.melvevan.aal.serialization.internal.util.AutosarXMLRuleRegistry;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.junit.Test;

import autosar40.Autosar40Package;

public class AutosarLoadTest {

	@Test
	public void loadsTheSampleFile() throws Exception {
		// The relative file URI is resolved against the working directory, and load(null) reads
		// from the resource's own URI with no options.
		AutosarXMLResource resource = new AutosarXMLResource(URI.createFileURI("example/sample.arxml"), Autosar40Package.RELEASE);
		resource.load(null);

		// Errors and warnings are joined into one string, so a failure prints every diagnostic
		// with its line.
		assertEquals("", messages(resource.getErrors()) + messages(resource.getWarnings()));
		assertEquals("/Demo/Components/Sensor", ref(find(resource, "/Demo/Components/Vehicle/sensor"), "type"));
		EObject provider = (EObject) value(find(resource, "/Demo/Components/Vehicle/sensorToDisplay"), "provider");
		assertEquals("/Demo/Components/Vehicle/sensor", ref(provider, "contextComponent"));
		assertEquals("/Demo/Components/Sensor/SpeedOut", ref(provider, "targetPPort"));
		EObject initValue = (EObject) value(find(resource, "/Demo/Interfaces/Speed/Value"), "initValue");
		assertEquals("0", value(initValue, "value"));
	}

	@Test
	public void compositePropertyRepresentationsLandOnTheirObjects() {
		// SW-CALIBRATION-ACCESS and both base type references stand directly in
		// VARIABLE-DATA-PROTOTYPE, with no SW-DATA-DEF-PROPS element around them.
		AutosarXMLResource resource = loadPackage("<ELEMENTS><SENDER-RECEIVER-INTERFACE S=\"sum\"><SHORT-NAME>I</SHORT-NAME><DATA-ELEMENTS>"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>d</SHORT-NAME><SW-CALIBRATION-ACCESS>READ-WRITE</SW-CALIBRATION-ACCESS>"
				+ "<BASE-TYPE-REF DEST=\"SW-BASE-TYPE\">/P/t</BASE-TYPE-REF><ALTERNATIVE-BASE-TYPE-REFS>"
				+ "<ALTERNATIVE-BASE-TYPE-REF DEST=\"SW-BASE-TYPE\">/P/a</ALTERNATIVE-BASE-TYPE-REF><ALTERNATIVE-BASE-TYPE-REF DEST=\"SW-BASE-TYPE\">/P/b</ALTERNATIVE-BASE-TYPE-REF>"
				+ "</ALTERNATIVE-BASE-TYPE-REFS><INIT-VALUE><APPLICATION-VALUE-SPECIFICATION>"
				+ "<SW-VALUE-CONT><SW-VALUES-PHYS><V>1</V><V>2.5</V></SW-VALUES-PHYS></SW-VALUE-CONT>"
				+ "</APPLICATION-VALUE-SPECIFICATION></INIT-VALUE></VARIABLE-DATA-PROTOTYPE></DATA-ELEMENTS></SENDER-RECEIVER-INTERFACE></ELEMENTS>");

		assertEquals("", messages(resource.getErrors()));
		// The S attribute of the interface element is read into the checksum feature.
		assertEquals("sum", value(find(resource, "/P/I"), "checksum"));
		EObject dataElement = find(resource, "/P/I/d");
		// 0000: the datatype element, the -REF and the -REF list land on the object created for SW-DATA-DEF-PROPS
		EObject props = (EObject) value(dataElement, "swDataDefProps");
		assertEquals("READ-WRITE", value(props, "swCalibrationAccess"));
		assertEquals("/P/t", ref(props, "baseType"));
		List<?> alternatives = (List<?>) value(props, "alternativeBaseTypes");
		// The two alternative base type proxies keep their document order, /P/a before /P/b.
		assertEquals(Arrays.asList("/P/a", "/P/b"), Arrays.asList(Arxml.path(alternatives.get(0)), Arxml.path(alternatives.get(1))));
		// 0101 INIT-VALUE/APPLICATION-VALUE-SPECIFICATION, 0001 SW-VALUE-CONT, SW-VALUES-PHYS/V
		EObject valueCont = (EObject) value((EObject) value(dataElement, "initValue"), "swValueCont");
		// The V texts "1" and "2.5" come back as the doubles 1.0 and 2.5, since the list is
		// compared with boxed Double values.
		assertEquals(Arrays.asList(1.0, 2.5), value(valueCont, "swValuesPhys"));
	}

	@Test
	public void roleWrapperNestedInItselfIsReported() {
		AutosarXMLResource resource = loadPackage("<ELEMENTS><SENDER-RECEIVER-INTERFACE><SHORT-NAME>I</SHORT-NAME><DATA-ELEMENTS>"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>d</SHORT-NAME><INIT-VALUE><APPLICATION-VALUE-SPECIFICATION><SW-VALUE-CONT>\n"
				+ "<SW-VALUES-PHYS><SW-VALUES-PHYS><V>1</V></SW-VALUES-PHYS></SW-VALUES-PHYS></SW-VALUE-CONT>"
				+ "</APPLICATION-VALUE-SPECIFICATION></INIT-VALUE></VARIABLE-DATA-PROTOTYPE></DATA-ELEMENTS></SENDER-RECEIVER-INTERFACE>"
				+ "<SW-BASE-TYPE><SHORT-NAME>after</SHORT-NAME></SW-BASE-TYPE></ELEMENTS>");

		assertEquals("4: Role wrapper element 'SW-VALUES-PHYS' is nested in itself", messages(resource.getErrors()).split(" \\(")[0]);
		// find throws when the path is missing, so this shows that the SW-BASE-TYPE after the bad
		// nesting still loaded.
		find(resource, "/P/after");
	}

	@Test
	public void referencesTakeTheirDestAndBase() {
		AutosarXMLResource resource = loadPackage(Arxml.REFERENCE_BASES + "<ELEMENTS><APPLICATION-SW-COMPONENT-TYPE><SHORT-NAME>C</SHORT-NAME><PORTS>\n"
				+ "<P-PORT-PROTOTYPE><SHORT-NAME>a</SHORT-NAME><PROVIDED-INTERFACE-TREF DEST=\"SENDER-RECEIVER-INTERFACE\" BASE=\"ifs\">S</PROVIDED-INTERFACE-TREF></P-PORT-PROTOTYPE>\n"
				+ "<R-PORT-PROTOTYPE><SHORT-NAME>b</SHORT-NAME><REQUIRED-INTERFACE-TREF DEST=\"SENDER-RECEIVER-INTERFACE\"> </REQUIRED-INTERFACE-TREF></R-PORT-PROTOTYPE>\n"
				+ "</PORTS></APPLICATION-SW-COMPONENT-TYPE><SENDER-RECEIVER-INTERFACE><SHORT-NAME>S</SHORT-NAME><DATA-ELEMENTS>\n"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>v1</SHORT-NAME><BASE-TYPE-REF DEST=\"SW-BASE-TYPE\">u8</BASE-TYPE-REF></VARIABLE-DATA-PROTOTYPE>\n"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>v2</SHORT-NAME><BASE-TYPE-REF DEST=\"NO-SUCH-TYPE\">/P/T/u8</BASE-TYPE-REF></VARIABLE-DATA-PROTOTYPE>\n"
				+ "<VARIABLE-DATA-PROTOTYPE><SHORT-NAME>v3</SHORT-NAME><BASE-TYPE-REF DEST=\"AR-PACKAGE\">/P/T/u8</BASE-TYPE-REF></VARIABLE-DATA-PROTOTYPE>\n"
				+ "</DATA-ELEMENTS></SENDER-RECEIVER-INTERFACE>" + Arxml.DATA_TYPE_MAPPINGS + "</ELEMENTS>");

		// value reads without resolving, so these are proxies whose class comes from the DEST.
		EObject provided = (EObject) value(find(resource, "/P/C/a"), "providedInterface");
		assertEquals("/P/I/S", ref(find(resource, "/P/C/a"), "providedInterface"));
		assertEquals("SenderReceiverInterface", provided.eClass().getName());
		// A reference whose text is blank leaves its feature null and is reported as an error.
		assertNull(value(find(resource, "/P/C/b"), "requiredInterface"));
		// All three proxies are SwBaseType at /P/T/u8. An unknown DEST (v2) or a DEST that does
		// not fit the feature (v3) still yields the feature's type, along with an error or a
		// warning.
		for (String dataElement : new String[] { "v1", "v2", "v3" }) {
			EObject baseType = (EObject) value((EObject) value(find(resource, "/P/S/" + dataElement), "swDataDefProps"), "baseType");
			assertEquals("SwBaseType", baseType.eClass().getName());
			assertEquals("/P/T/u8", ref((EObject) value(find(resource, "/P/S/" + dataElement), "swDataDefProps"), "baseType"));
		}
		// a -REF list: proxies of the DEST, DEST and INDEX kept per position, a repeated path skipped
		List<?> mappings = (List<?>) value(find(resource, "/P/m"), "dataTypeMappings");
		// Of the four references, the second /P/Zmaps is left out and the rest keep their order,
		// so /P/Mmaps moves from position 3 to 2.
		assertEquals(Arrays.asList("/P/Zmaps", "/P/Amaps", "/P/Mmaps"), Arrays.asList(Arxml.path(mappings.get(0)), Arxml.path(mappings.get(1)),
				Arxml.path(mappings.get(2))));
		assertEquals("DataTypeMappingSet", ((EObject) mappings.get(2)).eClass().getName());
		assertEquals("DATA-TYPE-MAPPING-SET", ((IReferringEList) mappings).getReferringDest(1));
		// Position 0 keeps INDEX="2" as a Long, while /P/Amaps at position 1, written without
		// INDEX, gives null.
		assertEquals(Long.valueOf(2), ((IReferringEList) mappings).getReferringIndex(0));
		assertNull(((IReferringEList) mappings).getReferringIndex(1));
		String errors = messages(resource.getErrors());
		// contains is used because this load reports several errors; their lines are the ones
		// traced above.
		assertTrue(errors, errors.contains("5: Reference element 'REQUIRED-INTERFACE-TREF' is empty and was not loaded"));
		assertTrue(errors, errors.contains("8: Class 'NO-SUCH-TYPE' is not found"));
		assertTrue(messages(resource.getWarnings()).startsWith("9: DEST type 'ARPackage' does not fit the type 'SwBaseType' of feature 'baseType'"));
	}

	@Test
	public void instanceReferencesAreReadWithTheirContextsAndTargets() {
		// The first INNER-GROUP-IREF has two CONTEXT-REFs (the second with INDEX 4), a TARGET-REF
		// and an INDEXED-TARGET. The second has no context and a PORT-GROUP-REF without DEST.
		AutosarXMLResource resource = loadPackage("<ELEMENTS><COMPOSITION-SW-COMPONENT-TYPE><SHORT-NAME>C</SHORT-NAME>"
				+ "<PORT-GROUPS><PORT-GROUP><SHORT-NAME>g</SHORT-NAME><INNER-GROUP-IREFS><INNER-GROUP-IREF>"
				+ "<CONTEXT-REF DEST=\"SW-COMPONENT-PROTOTYPE\">/P/C/x</CONTEXT-REF><CONTEXT-REF DEST=\"SW-COMPONENT-PROTOTYPE\" INDEX=\"4\">/P/C/y</CONTEXT-REF>"
				+ "<TARGET-REF DEST=\"PORT-GROUP\">/P/X/g1</TARGET-REF><INDEXED-TARGET><INDEX>2</INDEX>"
				+ "<PORT-GROUP-REF DEST=\"PORT-GROUP\">/P/X/g2</PORT-GROUP-REF></INDEXED-TARGET></INNER-GROUP-IREF>"
				+ "<INNER-GROUP-IREF><TARGET-REF DEST=\"PORT-GROUP\">/P/X/g3</TARGET-REF>"
				+ "<INDEXED-TARGET><PORT-GROUP-REF>/P/X/g4</PORT-GROUP-REF></INDEXED-TARGET></INNER-GROUP-IREF></INNER-GROUP-IREFS></PORT-GROUP></PORT-GROUPS>"
				+ "<CONNECTORS><DELEGATION-SW-CONNECTOR><SHORT-NAME>d</SHORT-NAME><INNER-PORT-IREF><R-PORT-IN-COMPOSITION-INSTANCE-REF>"
				+ "<CONTEXT-COMPONENT-REF DEST=\"SW-COMPONENT-PROTOTYPE\">/P/C/x</CONTEXT-COMPONENT-REF>"
				+ "<TARGET-R-PORT-REF DEST=\"R-PORT-PROTOTYPE\">/P/X/r</TARGET-R-PORT-REF></R-PORT-IN-COMPOSITION-INSTANCE-REF></INNER-PORT-IREF>"
				+ "<OUTER-PORT-REF DEST=\"R-PORT-PROTOTYPE\">/P/C/r</OUTER-PORT-REF></DELEGATION-SW-CONNECTOR></CONNECTORS>"
				+ "</COMPOSITION-SW-COMPONENT-TYPE></ELEMENTS>");

		assertEquals("", messages(resource.getErrors()));
		List<?> groups = (List<?>) value(find(resource, "/P/C/g"), "innerGroups");
		// Each INNER-GROUP-IREF becomes one element of innerGroups.
		assertEquals(2, groups.size());
		EObject first = (EObject) groups.get(0);
		List<?> contexts = (List<?>) value(first, "contexts");
		assertEquals("/P/C/x", Arxml.path(contexts.get(0)));
		assertEquals("/P/C/y", Arxml.path(contexts.get(1)));
		// The context at position 1 keeps its INDEX attribute as a Long on the referring list.
		assertEquals(Long.valueOf(4), ((IReferringEList) contexts).getReferringIndex(1));
		assertEquals("/P/X/g1", ref(first, "target"));
		EObject indexed = (EObject) value(first, "indexedTarget");
		// The INDEX element's text is read as the Integer 2, unlike the Long kept for an INDEX
		// attribute.
		assertEquals(2, value(indexed, "index"));
		assertEquals("/P/X/g2", ref(indexed, "portGroup"));
		assertEquals("/P/X/g3", ref((EObject) groups.get(1), "target"));
		// an indexed reference without DEST takes its feature's type
		assertEquals("/P/X/g4", ref((EObject) value((EObject) groups.get(1), "indexedTarget"), "portGroup"));
		// the abstract INNER-PORT-IREF takes the class of its inner element
		EObject innerPort = (EObject) value(find(resource, "/P/C/d"), "innerPort");
		assertEquals("RPortInCompositionInstanceRef", innerPort.eClass().getName());
		assertEquals("/P/X/r", ref(innerPort, "targetRPort"));
		// The plain OUTER-PORT-REF beside the instance reference still lands on the connector.
		assertEquals("/P/C/r", ref(find(resource, "/P/C/d"), "outerPort"));
	}

	@Test
	public void unknownReferencesAreReportedAndTheLoadGoesOn() {
		AutosarXMLResource resource = loadPackage("<ELEMENTS><APPLICATION-SW-COMPONENT-TYPE><SHORT-NAME>C</SHORT-NAME>\n"
				+ "<NO-SUCH-REF DEST=\"AR-PACKAGE\">/P</NO-SUCH-REF>\n<NO-SUCH-TREF>/P</NO-SUCH-TREF>\n"
				+ "<NO-SUCH-IREF><CONTEXT-REF>/P</CONTEXT-REF></NO-SUCH-IREF>\n"
				+ "<PORTS><P-PORT-PROTOTYPE><SHORT-NAME>p</SHORT-NAME></P-PORT-PROTOTYPE></PORTS></APPLICATION-SW-COMPONENT-TYPE></ELEMENTS>");

		String errors = messages(resource.getErrors());
		assertTrue(errors, errors.startsWith("4: Feature 'NO-SUCH-REF' not found"));
		assertTrue(errors, errors.contains("5: Feature 'NO-SUCH-TREF' not found"));
		assertTrue(errors, errors.contains("6: Feature 'NO-SUCH-IREF' not found"));
		// Exactly three errors: the CONTEXT-REF nested in NO-SUCH-IREF adds none of its own.
		assertEquals(3, resource.getErrors().size());
		// The port written after the unknown elements is still loaded.
		find(resource, "/P/C/p");

		// a reference element outside every role wrapper
		AutosarXMLResource outside = Arxml.load(Arxml.HEAD.replace("<AR-PACKAGES>", "<STRAY-REF>/P</STRAY-REF><AR-PACKAGES>") + Arxml.TAIL);
		assertTrue(messages(outside.getErrors()).startsWith("3: Feature 'STRAY-REF' not found"));
		find(outside, "/P");
	}

	@Test
	public void registeredRulesReportAndAdminDataSetsTheResourceHandlerOption() {
		// The rule stays on the shared INSTANCE after this test, so any later load in the same run
		// that meets ADMIN-DATA reports it too. Its diagnostic takes line and column from the
		// locator.
		AutosarXMLRuleRegistry.INSTANCE.addRule("ADMIN-DATA", (resource, uri, localName, qName, attributes, locator) -> new XMIException(
				"smell", resource.getURI().toString(), locator.getLineNumber(), locator.getColumnNumber()));
		AutosarXMLResource resource = loadPackage("\n<ADMIN-DATA/>");

		assertTrue(messages(resource.getErrors()).startsWith("4: smell"));
		// Loading ADMIN-DATA puts APPLY_RESOURCE_HANDLER, set to TRUE, into the resource's default
		// load options.
		assertEquals(Boolean.TRUE, resource.getDefaultLoadOptions().get("APPLY_RESOURCE_HANDLER"));
		// A load of an empty package leaves the key absent.
		assertFalse(Arxml.load(Arxml.HEAD + Arxml.TAIL).getDefaultLoadOptions().containsKey("APPLY_RESOURCE_HANDLER"));
	}
}
