/*
 * Holds two layout resource IDs as int constants for resource lookup.
 */
package com.ftdi.j2xx.d2xx;

public final class R$layout {
	public static final int notification_template_part_chronometer = 2131361866;
	public static final int notification_template_part_time = 2131361867;

	private R$layout() { // This cannot be instantiated.
	}
}
