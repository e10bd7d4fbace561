/*
 * Holds three dimension resource IDs as compile-time constants, with no instances.
 */
package com.ftdi.j2xx.d2xx;

public final class R$dimen {
	public static final int notification_large_icon_height = 2131099760;
	public static final int notification_large_icon_width = 2131099761;
	public static final int notification_subtext_size = 2131099762;

	private R$dimen() { // This cannot be instantiated.
	}
}
