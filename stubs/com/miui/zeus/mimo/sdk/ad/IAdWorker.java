// Stand-in for the Xiaomi MiMo ad SDK's ad worker type (outside service, not rebuilt).
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
}
