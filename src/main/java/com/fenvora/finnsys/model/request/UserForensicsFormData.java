/*
 * Builds a nested record of where the user was. The outer object holds a type and a UserData,
 * UserData holds one Data per tracked page, and each Data pairs an IpApiJsonResponse location with
 * a page name. Each location object is embedded whole, so every field of the IP lookup reply goes
 * into this body.
 */
package com.fenvora.finnsys.model.request;

import com.fenvora.finnsys.model.response.IpApiJsonResponse;

/**
 * Where the user was on each KYC page: userData.{address, bankaccount, video} each hold the IP
 * location and the page name.
 */
public class UserForensicsFormData {
    private String type;
    /**
     * This is not created up front, unlike the inner objects of the execute requests, so it stays
     * null until setUserData is called.
     */
    private UserData userData;

    public void setType(String type) {
        this.type = type;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public static class UserData {
        /**
         * Each page slot is independent; a page that is never set stays null.
         */
        private Data address;
        private Data bankaccount;
        private Data video;

        public void setAddress(Data address) {
            this.address = address;
        }

        public void setBankaccount(Data bankaccount) {
            this.bankaccount = bankaccount;
        }

        public void setVideo(Data video) {
            this.video = video;
        }
    }

    public static class Data {
        private IpApiJsonResponse geoLocationData;
        private String pageName;

        public void setGeoLocationData(IpApiJsonResponse geoLocationData) {
            this.geoLocationData = geoLocationData;
        }

        public void setPageName(String pageName) {
            this.pageName = pageName;
        }
    }
}
