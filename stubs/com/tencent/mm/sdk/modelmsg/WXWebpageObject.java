// Stand-in for the WeChat SDK's web page object (outside app, not rebuilt).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

    public String webpageUrl;
}
