package com.ftdi.j2xx.d2xx;

public final class R$integer {
	public static final int status_bar_notification_info_maxnum = 2131296262;

	private R$integer() { // This cannot be instantiated.
	}
}
