// Stand-in for the WeChat SDK (billing stand-in): base of the requests sent to the WeChat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
