// Stand-in for the device-ID SDK (not served here): the answer of ZXManager.checkPermission.
package com.zx.sdk.api;

public interface PermissionCallback {
    void onAuthorized();

    void onUnauthorized();
}
