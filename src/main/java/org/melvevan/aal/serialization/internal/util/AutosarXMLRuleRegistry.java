package org.melvevan.aal.serialization.internal.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Checks of known bad smells in AUTOSAR XML, registered by callers for an element name and run by
 * the load at each start tag of that name.
 */
public class AutosarXMLRuleRegistry {

	public static final AutosarXMLRuleRegistry INSTANCE = new AutosarXMLRuleRegistry();

	/**
	 * A check of one element; its diagnostic, if any, lands on the resource's errors.
	 */
	public interface AutosarXMLRule {

		Resource.Diagnostic run(XMLResource resource, String uri, String localName, String qName, Attributes attributes, Locator locator);
	}

	private final Map<String, List<AutosarXMLRule>> rules = new ConcurrentHashMap<String, List<AutosarXMLRule>>();

	public void addRule(String qName, AutosarXMLRule rule) {
		rules.computeIfAbsent(qName, name -> new CopyOnWriteArrayList<AutosarXMLRule>()).add(rule);
	}

	/**
	 * The rules for the element name; never null.
	 */
	public List<AutosarXMLRule> getRules(String qName) {
		return rules.getOrDefault(qName, Collections.<AutosarXMLRule> emptyList());
	}
}
