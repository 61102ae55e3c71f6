package com.galvivo.protocol.iapv4;

import androidx.annotation.NonNull;

import com.galvivo.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IAP server's answer: the transport result, then its "result_code" (0 is a success) and
 * "result_msg" in the JSON body.
 */
public class IapV4Response {
    private final Response coreResponse;
    private final JSONObject contentJSONObject;
    private final int iapV4Result;
    private final String iapV4ResultMsg;

    public IapV4Response(@NonNull Response coreResponse) {
        this.coreResponse = coreResponse;
        JSONObject content = null;
        try {
            content = new JSONObject(coreResponse.getContentString());
        } catch (JSONException e) {
            // Not a JSON body: the transport result stands.
        }
        contentJSONObject = content != null ? content : new JSONObject();
        iapV4Result = content != null && content.has("result_code") ? content.optInt("result_code", -1) : -1;
        String msg = content != null ? content.optString("result_msg") : "";
        iapV4ResultMsg = msg.isEmpty() ? coreResponse.getResult().getMessage() : msg;
    }

    public boolean isSuccess() {
        return coreResponse.isSuccess() && iapV4Result == 0;
    }

    public int getIapV4Result() {
        return iapV4Result;
    }

    @NonNull
    public String getIapV4ResultMsg() {
        return iapV4ResultMsg;
    }

    @NonNull
    public JSONObject getContentJSONObject() {
        return contentJSONObject;
    }
}
