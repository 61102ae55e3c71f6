package com.galvivo.protocol.authv4;

import androidx.annotation.NonNull;

import com.galvivo.core.Response;
import com.galvivo.core.Result;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The answer to an authentication request: the transport result, then the server's
 * "result_code" (0 is a success) and "result_msg" in the JSON body.
 */
public class AuthV4Response {
    private final Response coreResponse;
    private final JSONObject contentJSONObject;
    private int resultCode;
    private String resultMsg;

    public AuthV4Response(@NonNull Response coreResponse) {
        this.coreResponse = coreResponse;
        JSONObject content = null;
        try {
            content = new JSONObject(coreResponse.getContentString());
        } catch (JSONException e) {
            // Not a JSON body: the transport result stands.
        }
        contentJSONObject = content != null ? content : new JSONObject();
        resultCode = content != null && content.has("result_code") ? content.optInt("result_code", -1) : -1;
        String msg = content != null ? content.optString("result_msg") : "";
        resultMsg = msg.isEmpty() ? coreResponse.getResult().getMessage() : msg;
    }

    /** The transport result of the request. */
    @NonNull
    public Result getResult() {
        return coreResponse.getResult();
    }

    /** The response's header fields. */
    @NonNull
    public Map<String, String> getHeader() {
        return coreResponse.getHeader();
    }

    public boolean isSuccess() {
        return coreResponse.isSuccess() && resultCode == 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @NonNull
    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(@NonNull String resultMsg) {
        this.resultMsg = resultMsg;
    }

    @NonNull
    public JSONObject getContentJSONObject() {
        return contentJSONObject;
    }
}
