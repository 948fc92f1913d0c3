package com.fenvora.finnsys.model.response;

/**
 * Reply read for id and userId only; any other keys are ignored.
 */
public class OnboardingLoginResponse {
    private String id;
    private String userId;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
