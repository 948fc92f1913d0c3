/*
 * Holds the login for one channel session: the user credentials, ARN and investor, plus the
 * platform, app name and app version of the caller. All of them are Strings with setters only.
 */
package com.fenvora.finnsys.model.request;

public class ChannelLoginRequest {
    private String userName;
    private String password;
    private String arn;
    /**
     * investorId travels with arn in the same login, so one request carries both identifiers.
     */
    private String investorId;
    private String platform;
    private String appName;
    private String appVersion;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
