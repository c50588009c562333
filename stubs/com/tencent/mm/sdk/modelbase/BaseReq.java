// Stand-in for the WeChat SDK's request base (outside app, not rebuilt).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
