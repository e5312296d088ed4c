package org.melvevan.aal.common.metamodel;

/**
 * The version of an AUTOSAR release, such as 4.0.3.
 */
public class AutosarMetaModelVersionData {

	private final int major;
	private final int minor;
	private final int revision;

	public AutosarMetaModelVersionData(int major, int minor, int revision) {
		this.major = major;
		this.minor = minor;
		this.revision = revision;
	}

	/**
	 * One number for the version, ordered like the versions.
	 */
	public long getCanonicalVersionNumber() {
		return major * 1000000L + minor * 1000L + revision;
	}
}
