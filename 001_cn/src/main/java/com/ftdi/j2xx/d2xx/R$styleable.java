/*
 * Groups two attribute IDs into the CoordinatorLayout array, whose positions the two index
 * constants name.
 */
package com.ftdi.j2xx.d2xx;

public final class R$styleable {
	public static final int CoordinatorLayout_keylines = 0;
	public static final int CoordinatorLayout_statusBarBackground = 1;
	public static final int[] CoordinatorLayout = { 2130903204,
			2130903304 };

	private R$styleable() { // This cannot be instantiated.
	}
}
