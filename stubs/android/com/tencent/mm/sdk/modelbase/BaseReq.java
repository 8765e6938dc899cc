/*
 * Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk.modelbase), not the real SDK.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
