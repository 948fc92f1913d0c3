/*
 * code stays 0 when the reply omits it, and since only 1 means success, a missing code reads as
 * failure.
 */
package com.fenvora.finnsys.model.response;

/**
 * Base of the MFU and ICICI replies: code 1 means success, message says why not. Subclasses
 * declare their own errors field, so this class must not.
 */
public class GenericResponse {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
