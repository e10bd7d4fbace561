package com.ftdi.j2xx.d2xx;

public final class R$string {
	public static final int status_bar_notification_info_overflow = 2131492987;

	private R$string() { // This cannot be instantiated.
	}
}
