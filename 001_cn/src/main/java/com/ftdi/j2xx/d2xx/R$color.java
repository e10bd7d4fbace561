/*
 * Holds two color resource IDs as int constants, with no instances.
 */
package com.ftdi.j2xx.d2xx;

public final class R$color {
	public static final int ripple_material_light = 2131034208;
	public static final int secondary_text_default_material_light = 2131034211;

	private R$color() { // This cannot be instantiated.
	}
}
