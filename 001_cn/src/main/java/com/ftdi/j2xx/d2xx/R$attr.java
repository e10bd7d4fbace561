/*
 * Holds integer attribute resource IDs; R$styleable's CoordinatorLayout array repeats the keylines
 * and statusBarBackground values.
 */
package com.ftdi.j2xx.d2xx;

public final class R$attr {
	public static final int keylines = 2130903204;
	public static final int layout_anchor = 2130903207;
	public static final int layout_anchorGravity = 2130903208;
	public static final int layout_behavior = 2130903209;
	public static final int layout_keyline = 2130903216;
	public static final int statusBarBackground = 2130903304;

	private R$attr() { // This cannot be instantiated.
	}
}
