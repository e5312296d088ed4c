package org.melvevan.aal.serialization.internal;

/**
 * A reference written relative to a REFERENCE-BASE: the rest of the path, the base's SHORT-LABEL and
 * whether it is the default base.
 */
public class RelativeReference {

	private final String value;
	private final String base;
	private final boolean isDefault;

	public RelativeReference(String value, String base, boolean isDefault) {
		this.value = value;
		this.base = base;
		this.isDefault = isDefault;
	}

	public String getValue() {
		return value;
	}

	public String getBase() {
		return base;
	}

	public boolean getIsDefault() {
		return isDefault;
	}
}
