package com.galvivo.protocol.iapv4;

import androidx.annotation.NonNull;

import com.galvivo.core.Response;
import com.galvivo.protocol.authv4.AuthV4Response;

/**
 * The IAP server's answer: the transport result, then its "result_code" (0 is a success) and
 * "result_msg" in the JSON body, read as an {@link AuthV4Response}.
 */
public class IapV4Response extends AuthV4Response {
    public IapV4Response(@NonNull Response coreResponse) {
        super(coreResponse);
    }

    public int getIapV4Result() {
        return getResultCode();
    }

    @NonNull
    public String getIapV4ResultMsg() {
        return getResultMsg();
    }
}
