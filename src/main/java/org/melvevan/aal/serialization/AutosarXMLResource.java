/*
 * Binds an XML resource to one AUTOSAR release: the release descriptor goes into both the default
 * load and save options, and each load looks up the package registered under the release's
 * namespace to give the handler its factory. The load's parser is made first and kept so the
 * handler made next can be given it.
 */
package org.melvevan.aal.serialization;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.melvevan.aal.serialization.internal.AutosarSAXXMLHandler;
import org.melvevan.aal.serialization.internal.AutosarXMLSaveImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLLoad;
import org.eclipse.emf.ecore.xmi.XMLSave;
import org.eclipse.emf.ecore.xmi.impl.XMLLoadImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.sphinx.emf.metamodel.IMetaModelDescriptor;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An ARXML file of one AUTOSAR release: loaded by {@link AutosarSAXXMLHandler} into the release's
 * package, saved by {@link AutosarXMLSaveImpl}, with ExtendedMetaData on. A load that reports errors
 * still fills the resource.
 */
public class AutosarXMLResource extends XMLResourceImpl {

	/**
	 * The option that names the resource's release, an {@link IMetaModelDescriptor}.
	 */
	public static final String OPTION_RESOURCE_VERSION_DESCRIPTOR = "RESOURCE_VERSION_DESCRIPTOR"; //$NON-NLS-1$

	public AutosarXMLResource(URI uri, IMetaModelDescriptor release) {
		super(uri);
		setEncoding("UTF-8"); //$NON-NLS-1$
		getDefaultLoadOptions().put(OPTION_EXTENDED_META_DATA, ExtendedMetaData.INSTANCE);
		// makeDefaultHandler reads this option to find the release whose package the handler uses.
		getDefaultLoadOptions().put(OPTION_RESOURCE_VERSION_DESCRIPTOR, release);
		getDefaultSaveOptions().put(OPTION_EXTENDED_META_DATA, ExtendedMetaData.INSTANCE);
		getDefaultSaveOptions().put(OPTION_RESOURCE_VERSION_DESCRIPTOR, release);
	}

	@Override
	protected XMLLoad createXMLLoad() {
		return new XMLLoadImpl(createXMLHelper()) {
			// Set by makeParser and read by makeDefaultHandler, so it relies on the parser being
			// made before the handler within one load.
			private SAXParser parser;

			@Override
			protected SAXParser makeParser() throws ParserConfigurationException, SAXException {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness gives the handler namespace URIs and local names.
				factory.setNamespaceAware(true);
				return parser = factory.newSAXParser();
			}

			@Override
			protected DefaultHandler makeDefaultHandler() {
				AutosarSAXXMLHandler handler = new AutosarSAXXMLHandler(resource, helper, options);
				handler.setParser(parser);
				IMetaModelDescriptor release = (IMetaModelDescriptor) options.get(OPTION_RESOURCE_VERSION_DESCRIPTOR);
				// The package registered under the release's namespace supplies the factory the
				// handler creates objects with.
				handler.defineFactoryFromPackage(EPackage.Registry.INSTANCE.getEPackage(release.getNamespace()));
				return handler;
			}
		};
	}

	@Override
	protected XMLSave createXMLSave() {
		return new AutosarXMLSaveImpl(createXMLHelper());
	}
}
