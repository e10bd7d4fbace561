/*
 * Holds no state, and the static init called from BlockCanary.install has an empty body.
 */
package app.blockcanary;

import android.content.Context;

/**
 * Config
 */
public class BlockCanaryConfig {

    static void init(Context context, BlockCanaryConfig config) {
    }
}
