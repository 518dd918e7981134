// Stand-in for the device-ID SDK (not served here): the answer of ZXManager.getZXID.
package com.zx.sdk.api;

public interface ZXIDListener {
    void onSuccess(ZXID zxid);

    void onFailed(int code, String errorMessage);
}
