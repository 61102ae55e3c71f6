package com.galvivo.protocol.promotionv2;

import androidx.annotation.NonNull;

import com.galvivo.core.Response;
import com.galvivo.protocol.authv4.AuthV4Response;

/**
 * The promotion server's answer: the transport result, then its "result_code" (0 is a success)
 * and "result_msg" in the JSON body, read as an {@link AuthV4Response}.
 */
public class PromotionV2Response extends AuthV4Response {
    public PromotionV2Response(@NonNull Response coreResponse) {
        super(coreResponse);
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @NonNull
    public String getResultMessage() {
        return getResultMsg();
    }

    @NonNull
    @Override
    public String toString() {
        return "PromotionV2Response(" + getResultCode() + ", " + getResultMessage() + ", " + getResult() + ")";
    }
}
