package com.fenvora.finnsys.model.response;

/**
 * Adds only an empty nested Result to BaseResponse's success and message.
 */
public class AccountCreateResponse extends BaseResponse {
    public static class Result {
    }
}
