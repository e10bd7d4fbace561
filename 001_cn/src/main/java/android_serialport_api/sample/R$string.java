/*
 * Holds one integer resource identifier constant; the private constructor prevents instantiation.
 */
package android_serialport_api.sample;

public final class R$string {
  public static final int app_name = 2131492886;
  
  private R$string() {}
}
