/*
 * Keeps the running plug-in in a static field, set after super.start and cleared before
 * super.stop, so getPlugin is non-null only between those calls.
 */
package org.melvevan.aal.serialization.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class; {@link #getPlugin()} is null outside OSGi.
 */
public class Activator extends Plugin {

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getPlugin() {
		return plugin;
	}
}
