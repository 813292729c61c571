/*
 * Exposes a cancel flag that callers can set and read.
 */
package com.galtazo.lib.standards.images;

public interface SupportCancel {
	public boolean isCancel();
	public void setCancel(boolean b);
}
