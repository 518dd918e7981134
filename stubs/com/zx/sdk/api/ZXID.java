// Stand-in for the device-ID SDK (not served here): the IDs that ZXManager.getZXID works out.
package com.zx.sdk.api;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ZXID {
    private final String value;
    private final JSONObject aids;
    private final String openid;
    private final JSONArray tags;
    private final long expiredTime;

    ZXID(String value, JSONObject aids, String openid, JSONArray tags, long expiredTime) {
        this.value = value;
        this.aids = aids;
        this.openid = openid;
        this.tags = tags;
        this.expiredTime = expiredTime;
    }

    public String getValue() {
        return value;
    }

    public JSONObject getAids() {
        return aids;
    }

    public String getOpenid() {
        return openid;
    }

    public JSONArray getTags() {
        return tags;
    }

    public long getExpiredTime() {
        return expiredTime;
    }
}
