package com.ftdi.j2xx.d2xx;

public final class R$drawable {
	public static final int notification_template_icon_bg = 2131165342;

	private R$drawable() { // This cannot be instantiated.
	}
}
