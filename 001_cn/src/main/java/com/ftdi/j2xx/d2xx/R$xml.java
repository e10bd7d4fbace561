package com.ftdi.j2xx.d2xx;

public final class R$xml {
	public static final int device_filter = 2131689472;

	private R$xml() { // This cannot be instantiated.
	}
}
