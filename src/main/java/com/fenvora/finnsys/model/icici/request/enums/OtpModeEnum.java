/*
 * Maps the OTP actions send, resend and validate to the one-letter codes that getValue returns.
 */
package com.fenvora.finnsys.model.icici.request.enums;

public enum OtpModeEnum {
    SEND("S"),
    RESEND("R"),
    VALIDATE("V");

    private String value;

    OtpModeEnum(String value){
        this.value=value;
    }

    public String getValue(){
        return value;
    }
}
