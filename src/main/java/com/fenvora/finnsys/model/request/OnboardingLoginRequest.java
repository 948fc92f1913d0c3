/*
 * Write-only login body: callers set the credentials, contact details, channel, arn and
 * investorId, and nothing in the class reads them back. Each setter only assigns, with no check,
 * trimming or default, so any field left unset stays null in the object that is sent.
 */
package com.fenvora.finnsys.model.request;

public class OnboardingLoginRequest {
    private String email;
    private String userName;
    private String password;
    private String name;
    private String channelId;
    private String phone;
    private String arn;
    private String investorId;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }
}
