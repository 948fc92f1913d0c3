/*
 * Holds the driving licence details a user confirmed, as plain text set once through setters and
 * never read back here.
 */
package com.fenvora.finnsys.model.request;

/**
 * Driving licence address proof as the user confirmed it.
 */
public class DLFormData {
    private String name;
    /**
     * expiryDate, issueDate and dob are Strings, so neither their format nor the order of issue
     * and expiry is checked.
     */
    private String expiryDate;
    private String issueDate;
    private String dob;
    /**
     * number is the licence number as entered; nothing here checks its shape.
     */
    private String number;
    private String address;
    private String pincode;
    private String city;
    private String district;
    private String state;
    /**
     * type is free text and is accepted as set.
     */
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public void setType(String type) {
        this.type = type;
    }
}
