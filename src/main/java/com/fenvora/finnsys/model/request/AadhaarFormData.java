/*
 * Keeps the Aadhaar details a user confirmed as plain text, set once through setters and never
 * read back here. Every field is a String, dob and pincode included, so no format is checked at
 * this point.
 */
package com.fenvora.finnsys.model.request;

/**
 * Aadhaar address proof as the user confirmed it; uid is the last four digits padded with zeros.
 */
public class AadhaarFormData {
    private String name;
    private String address;
    private String dob;
    private String pincode;
    private String city;
    private String district;
    private String state;
    private String uid;
    /**
     * type is free text; this class accepts any value and checks none.
     */
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setType(String type) {
        this.type = type;
    }
}
