/*
 * Flat carrier of passport details: the identity fields (name, number, issue, expiry and birth
 * dates), the address with its pincode, city, district and state, and a type tag. It is attached
 * to UpdateFormRequest's Object-typed data, so these field names become the keys under data. Every
 * value is kept as the string given, and no date is parsed or checked.
 */
package com.fenvora.finnsys.model.request;

/**
 * Passport address proof as the user confirmed it.
 */
public class PassportFormData {
    private String name;
    private String expiryDate;
    private String issueDate;
    private String birthDate;
    private String passportNumber;
    private String address;
    private String pincode;
    private String city;
    private String district;
    private String state;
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

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber = passportNumber;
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
