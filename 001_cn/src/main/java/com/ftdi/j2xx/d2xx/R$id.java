/*
 * Holds ID resource constants as static final ints; since these are compile-time constants, Java
 * copies their values into classes that read them, so changing a value here without recompiling
 * those classes leaves them holding the old number.
 */
package com.ftdi.j2xx.d2xx;

public final class R$id {
	public static final int action_divider = 2131230730;
	public static final int bottom = 2131230753;
	public static final int chronometer = 2131230783;
	public static final int end = 2131230821;
	public static final int icon = 2131230843;
	public static final int info = 2131230846;
	public static final int left = 2131230854;
	public static final int line1 = 2131230856;
	public static final int line3 = 2131230857;
	public static final int none = 2131230874;
	public static final int normal = 2131230875;
	public static final int right = 2131230903;
	public static final int start = 2131230942;
	public static final int text = 2131230957;
	public static final int text2 = 2131230959;
	public static final int time = 2131230961;
	public static final int title = 2131230962;
	public static final int top = 2131230972;

	private R$id() { // This cannot be instantiated.
	}
}
