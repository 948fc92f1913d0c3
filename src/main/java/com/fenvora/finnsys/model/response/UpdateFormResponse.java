/*
 * Reads the reply's object as a plain string value, nothing nested.
 */
package com.fenvora.finnsys.model.response;

public class UpdateFormResponse {
    private String object;

    public String getObject() {
        return object;
    }
}
