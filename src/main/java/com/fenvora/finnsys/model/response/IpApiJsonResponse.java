/*
 * Location reply with ip, city, region, country, postal code and coordinates. The coordinates are
 * boxed Doubles, so a missing value stays null rather than becoming 0.
 */
package com.fenvora.finnsys.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Location of the caller's IP. The whole object is also sent back to the KYC server as
 * geoLocationData, hence the fields no getter reads.
 */
public class IpApiJsonResponse {
    private String ip;
    private String city;
    private String region;
    private String country;
    /**
     * The reply's country_name key maps to countryName, and the value is written back under that
     * same key.
     */
    @SerializedName("country_name")
    private String countryName;
    private String postal;
    private Double latitude;
    private Double longitude;

    public String getCountry() {
        return country;
    }

    public String getCountryName() {
        return countryName;
    }
}
