package com.fenvora.finnsys.model.response;

/**
 * Reads the reply's object as a plain string, not as a nested object.
 */
public class ExecuteVerificationResponse {
    private String object;

    public String getObject() {
        return object;
    }
}
