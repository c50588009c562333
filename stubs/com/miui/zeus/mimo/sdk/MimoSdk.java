// Stand-in for the Xiaomi MiMo ad SDK (outside service, not rebuilt): init does nothing.
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class MimoSdk {

    public static void init(Context context, String appId, String appKey, String appToken) {
    }
}
