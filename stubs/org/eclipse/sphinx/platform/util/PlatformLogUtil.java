/*
 * Stand-in for Eclipse Sphinx's PlatformLogUtil, which no registry serves: the members that this
 * project calls, written from its callers.
 */
package org.eclipse.sphinx.platform.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public final class PlatformLogUtil {

	private PlatformLogUtil() {
	}

	/**
	 * A warning in the plug-in's log when the platform runs, else on standard error.
	 */
	public static void logAsWarning(Plugin plugin, Throwable throwable) {
		if (plugin != null && Platform.isRunning()) {
			plugin.getLog().log(new Status(IStatus.WARNING, plugin.getBundle().getSymbolicName(), throwable.getMessage(), throwable));
		} else {
			System.err.println("WARNING: " + throwable.getMessage()); //$NON-NLS-1$
		}
	}
}
