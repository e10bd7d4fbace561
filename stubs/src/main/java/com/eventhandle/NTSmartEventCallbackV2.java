/*
 * Stand-in for the live-video SDK's event callback (the real SDK is a native renderer/publisher
 * that is not served by any registry). Only the member that the project calls.
 */
package com.eventhandle;

public interface NTSmartEventCallbackV2 {
    void onNTSmartEventCallbackV2(long handle, int id, long param1, long param2, String param3,
                                  String param4, Object param5);
}
