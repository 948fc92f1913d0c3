/*
 * Collects one applicant's account opening details for a JSON call: connection settings, identity
 * and address, tax and occupation codes, up to two joint holders, one bank account, a nominee and
 * a cheque image. Every field is a String filled by its setter, and there are no getters, so the
 * values leave only through whatever serializer reads the fields. Nothing here validates a value
 * or derives one from another, so the caller must build a consistent record before sending.
 */
package com.fenvora.finnsys.model.request;

/**
 * NSE transaction account record (JSON) for the fintech account API; images are Base64.
 */
public class AccountRequest {
    /**
     * userName, password and baseUrl travel in the same body as the applicant data, so one object
     * carries both the login and the record.
     */
    private String userName;
    private String password;
    private String baseUrl;
    private String applicantPan;
    private String applicantName;
    private String applicantDob;
    private String applicantAddressLine1;
    private String applicantCity;
    private String applicantState;
    private String applicantPinCode;
    private String applicantEmail;
    private String applicantMobile;
    /**
     * taxStatus and taxStatusCode are set independently; the code maps neither to the other, so a
     * mismatched pair is sent as given.
     */
    private String taxStatus;
    private String taxStatusCode;
    private String placeOfBirth;
    private String countryOfBirth;
    private String sourceOfWealth;
    private String incomeSlab;
    /**
     * The three occupation fields are likewise independent here; the caller keeps type, code and
     * text in step.
     */
    private String occupationType;
    private String occupationCode;
    private String occupation;
    /**
     * holdingNature is stored as text, and nothing checks it against which second and third
     * applicant fields are filled.
     */
    private String holdingNature;
    /**
     * Joint holder fields are grouped by kind rather than by holder: names and PANs come first and
     * the two dates of birth come later, so each holder's data is split across both groups.
     */
    private String secondApplicantName;
    private String secondApplicantPan;
    private String thirdApplicantName;
    private String thirdApplicantPan;
    private String secondApplicantDob;
    private String thirdApplicantDob;
    /**
     * There is room for only one bank account; no numbered slots exist for more.
     */
    private String bankName;
    private String bankBranch;
    private String bankAccNo;
    private String bankAccType;
    private String bankIfscCode;
    /**
     * clientCode comes from the caller; nothing here generates it.
     */
    private String clientCode;
    /**
     * There is one nominee only, with a name and a relation and no share or PAN field.
     */
    private String nomineeName;
    private String nomineeRelation;
    /**
     * Holds the whole cheque image as one string, so the full image sits in memory and in the
     * request body.
     */
    private String cancelledChequeImage;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setApplicantPan(String applicantPan) {
        this.applicantPan = applicantPan;
    }

    public void setApplicantName(String applicantName) {
        this.applicantName = applicantName;
    }

    public void setApplicantDob(String applicantDob) {
        this.applicantDob = applicantDob;
    }

    public void setApplicantAddressLine1(String applicantAddressLine1) {
        this.applicantAddressLine1 = applicantAddressLine1;
    }

    public void setApplicantCity(String applicantCity) {
        this.applicantCity = applicantCity;
    }

    public void setApplicantState(String applicantState) {
        this.applicantState = applicantState;
    }

    public void setApplicantPinCode(String applicantPinCode) {
        this.applicantPinCode = applicantPinCode;
    }

    public void setApplicantEmail(String applicantEmail) {
        this.applicantEmail = applicantEmail;
    }

    public void setApplicantMobile(String applicantMobile) {
        this.applicantMobile = applicantMobile;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
    }

    public void setTaxStatusCode(String taxStatusCode) {
        this.taxStatusCode = taxStatusCode;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setCountryOfBirth(String countryOfBirth) {
        this.countryOfBirth = countryOfBirth;
    }

    public void setSourceOfWealth(String sourceOfWealth) {
        this.sourceOfWealth = sourceOfWealth;
    }

    public void setIncomeSlab(String incomeSlab) {
        this.incomeSlab = incomeSlab;
    }

    public void setOccupationType(String occupationType) {
        this.occupationType = occupationType;
    }

    public void setOccupationCode(String occupationCode) {
        this.occupationCode = occupationCode;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setHoldingNature(String holdingNature) {
        this.holdingNature = holdingNature;
    }

    public void setSecondApplicantName(String secondApplicantName) {
        this.secondApplicantName = secondApplicantName;
    }

    public void setSecondApplicantPan(String secondApplicantPan) {
        this.secondApplicantPan = secondApplicantPan;
    }

    public void setThirdApplicantName(String thirdApplicantName) {
        this.thirdApplicantName = thirdApplicantName;
    }

    public void setThirdApplicantPan(String thirdApplicantPan) {
        this.thirdApplicantPan = thirdApplicantPan;
    }

    public void setSecondApplicantDob(String secondApplicantDob) {
        this.secondApplicantDob = secondApplicantDob;
    }

    public void setThirdApplicantDob(String thirdApplicantDob) {
        this.thirdApplicantDob = thirdApplicantDob;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public void setBankAccNo(String bankAccNo) {
        this.bankAccNo = bankAccNo;
    }

    public void setBankAccType(String bankAccType) {
        this.bankAccType = bankAccType;
    }

    public void setBankIfscCode(String bankIfscCode) {
        this.bankIfscCode = bankIfscCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setNomineeName(String nomineeName) {
        this.nomineeName = nomineeName;
    }

    public void setNomineeRelation(String nomineeRelation) {
        this.nomineeRelation = nomineeRelation;
    }

    public void setCancelledChequeImage(String cancelledChequeImage) {
        this.cancelledChequeImage = cancelledChequeImage;
    }
}
