package com.galvivo.protocol.promotionv2;

import androidx.annotation.NonNull;

import com.galvivo.core.Response;
import com.galvivo.core.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promotion server's answer: the transport result, then its "result_code" (0 is a success)
 * and "result_msg" in the JSON body.
 */
public class PromotionV2Response {
    private final Response coreResponse;
    private final JSONObject contentJSONObject;
    private final int resultCode;
    private final String resultMessage;

    public PromotionV2Response(@NonNull Response coreResponse) {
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
        resultMessage = msg.isEmpty() ? coreResponse.getResult().getMessage() : msg;
    }

    /** The transport result: a failure here means the server was not reached. */
    @NonNull
    public Result getResult() {
        return coreResponse.getResult();
    }

    public boolean isSuccess() {
        return coreResponse.isSuccess() && resultCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResultCode() {
        return resultCode;
    }

    @NonNull
    public String getResultMessage() {
        return resultMessage;
    }

    @NonNull
    public JSONObject getContentJSONObject() {
        return contentJSONObject;
    }

    @NonNull
    @Override
    public String toString() {
        return "PromotionV2Response(" + resultCode + ", " + resultMessage + ", " + coreResponse.getResult() + ")";
    }
}
