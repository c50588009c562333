// Stand-in for the WeChat SDK's shared message (outside app, not rebuilt).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

    public WXWebpageObject mediaObject;
    public String title;
    public String description;

    public WXMediaMessage(WXWebpageObject object) {
        mediaObject = object;
    }

    public void setThumbImage(Bitmap thumb) {
    }
}
