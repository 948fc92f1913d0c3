/*
 * Success flag and message; success stays false when the reply omits it.
 */
package com.fenvora.finnsys.model.response;

public class BaseResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
