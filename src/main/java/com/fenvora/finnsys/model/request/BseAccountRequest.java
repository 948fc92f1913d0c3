/*
 * Gathers one client registration for a JSON call: login settings, client and tax codes, up to
 * three applicants and a guardian, one bank account, a home address and an NRI address, one
 * nominee, and the signature and cheque images. Each person's block has the same shape: names,
 * date of birth, PAN, a PAN exempt flag with its category, and a KYC type. All fields are Strings
 * with setters. The only getters are for the second and third applicant first names, the guardian
 * first name and the first nominee name. Nothing here checks or derives values.
 */
package com.fenvora.finnsys.model.request;

/**
 * BSE client registration (JSON) for the fintech BSE account API; signatures and cheque are Base64.
 */
public class BseAccountRequest {
    /**
     * The login and base URL sit in the same body as the registration, so one object carries both
     * the credentials and the client record.
     */
    private String userName;
    private String password;
    private String baseUrl;
    /**
     * clientCode is supplied by the caller; nothing here generates or checks it.
     */
    private String clientCode;
    private String clientType;
    /**
     * taxStatus, holdingNature and the two occupation values are plain codes set apart from one
     * another; the class does not check, for example, that a joint holding has second applicant
     * fields filled.
     */
    private String taxStatus;
    private String holdingNature;
    private String occupationCode;
    private String occupationType;
    /**
     * Names are split into first and last only, so a middle name has no field of its own.
     */
    private String applicantFirstName;
    private String applicantLastName;
    private String applicantGender;
    private String applicantDob;
    private String applicantPan;
    /**
     * applicantPanExempt and its category are separate strings; nothing ties the category to the
     * flag, so both are sent as set, whatever their combination.
     */
    private String applicantPanExempt;
    private String applicantPanExemptCategory;
    /**
     * The KYC type is per person; each applicant and the guardian carries its own.
     */
    private String applicantKycType;
    /**
     * The second applicant block has the same identity fields as the first applicant, except
     * gender.
     */
    private String secondApplicantFirstName;
    private String secondApplicantLastName;
    private String secondApplicantDob;
    private String secondApplicantPan;
    private String secondApplicantPanExempt;
    private String secondApplicantPanExemptCategory;
    private String secondApplicantKycType;
    /**
     * The third applicant block has the same shape as the second; if left unset its fields stay
     * null, which getThirdApplicantFirstName shows.
     */
    private String thirdApplicantFirstName;
    private String thirdApplicantLastName;
    private String thirdApplicantDob;
    private String thirdApplicantPan;
    private String thirdApplicantPanExempt;
    private String thirdApplicantPanExemptCategory;
    private String thirdApplicantKycType;
    /**
     * The guardian block has the same shape, and nothing here ties it to a minor applicant or to
     * the applicant's date of birth.
     */
    private String guardianFirstName;
    private String guardianLastName;
    private String guardianDob;
    private String guardianPan;
    private String guardianPanExempt;
    private String guardianPanExemptCategory;
    private String guardianKycType;
    /**
     * The trailing 1 marks the first bank slot, and it is the only slot, so one account is
     * registered. accountType1 and accountTypeText1 are two values for the same type, each set
     * separately.
     */
    private String accountType1;
    private String accountTypeText1;
    private String accountNo1;
    private String ifscCode1;
    /**
     * defaultBankFlag1 is never set automatically, even though only one bank slot exists.
     */
    private String defaultBankFlag1;
    private String divPayMode;
    /**
     * bankName and bankBranch carry no number, so they belong to no numbered slot.
     */
    private String bankName;
    private String bankBranch;
    /**
     * The address is held in three free text lines, and nothing here splits a long address across
     * them.
     */
    private String applicantAddLine1;
    private String applicantAddLine2;
    private String applicantAddLine3;
    private String applicantCity;
    /**
     * applicantState and applicantStateText are two separate values for one state; both come from
     * the caller and neither is derived from the other.
     */
    private String applicantState;
    private String applicantStateText;
    private String applicantPinCode;
    private String applicantEmail;
    /**
     * Email and mobile each have a relation value beside them, set separately and never checked
     * against the contact itself.
     */
    private String applicantEmailRelation;
    private String applicantMobile;
    private String applicantMobileRelation;
    /**
     * The communication mode is stored as given; nothing here checks that the matching email or
     * mobile is present.
     */
    private String applicantCommunicationMode;
    /**
     * The NRI address block is separate from the home address and has seven fields of its own;
     * nothing clears it for other clients.
     */
    private String nriAddLine1;
    private String nriAddLine2;
    private String nriAddLine3;
    private String nriCity;
    private String nriPinCode;
    private String nriState;
    private String nriCountry;
    /**
     * nomineeOpted is independent of the nominee fields: setting it does not fill them, and
     * filling them does not set it.
     */
    private String nomineeOpted;
    /**
     * The fields are numbered 1 for a single nominee; nomineePercent1 is text, so no share total
     * is checked here.
     */
    private String nomineeName1;
    private String nomineePan1;
    private String nomineeRelation1;
    private String nomineePercent1;
    /**
     * nomineeMinorFlag1 is stored as given, and this class has no guardian fields for the nominee.
     */
    private String nomineeMinorFlag1;
    /**
     * Birth place, country, wealth source and income slab have no copies per applicant, so one
     * value serves the whole record.
     */
    private String placeOfBirth;
    private String countryOfBirth;
    private String sourceOfWealth;
    private String incomeSlab;
    /**
     * Each signature, like the cheque image, is one string, so the full images sit in memory and
     * in the request body.
     */
    private String applicantSignature;
    private String secondApplicantSignature;
    private String thirdApplicantSignature;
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

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
    }

    public void setHoldingNature(String holdingNature) {
        this.holdingNature = holdingNature;
    }

    public void setOccupationCode(String occupationCode) {
        this.occupationCode = occupationCode;
    }

    public void setOccupationType(String occupationType) {
        this.occupationType = occupationType;
    }

    public void setApplicantFirstName(String applicantFirstName) {
        this.applicantFirstName = applicantFirstName;
    }

    public void setApplicantLastName(String applicantLastName) {
        this.applicantLastName = applicantLastName;
    }

    public void setApplicantGender(String applicantGender) {
        this.applicantGender = applicantGender;
    }

    public void setApplicantDob(String applicantDob) {
        this.applicantDob = applicantDob;
    }

    public void setApplicantPan(String applicantPan) {
        this.applicantPan = applicantPan;
    }

    public void setApplicantPanExempt(String applicantPanExempt) {
        this.applicantPanExempt = applicantPanExempt;
    }

    public void setApplicantPanExemptCategory(String applicantPanExemptCategory) {
        this.applicantPanExemptCategory = applicantPanExemptCategory;
    }

    public void setApplicantKycType(String applicantKycType) {
        this.applicantKycType = applicantKycType;
    }

    /**
     * Returns the second applicant's first name as set, or null if it was never set, so a caller
     * can test whether a second applicant was entered.
     */
    public String getSecondApplicantFirstName() {
        return secondApplicantFirstName;
    }

    public void setSecondApplicantFirstName(String secondApplicantFirstName) {
        this.secondApplicantFirstName = secondApplicantFirstName;
    }

    public void setSecondApplicantLastName(String secondApplicantLastName) {
        this.secondApplicantLastName = secondApplicantLastName;
    }

    public void setSecondApplicantDob(String secondApplicantDob) {
        this.secondApplicantDob = secondApplicantDob;
    }

    public void setSecondApplicantPan(String secondApplicantPan) {
        this.secondApplicantPan = secondApplicantPan;
    }

    public void setSecondApplicantPanExempt(String secondApplicantPanExempt) {
        this.secondApplicantPanExempt = secondApplicantPanExempt;
    }

    public void setSecondApplicantPanExemptCategory(String secondApplicantPanExemptCategory) {
        this.secondApplicantPanExemptCategory = secondApplicantPanExemptCategory;
    }

    public void setSecondApplicantKycType(String secondApplicantKycType) {
        this.secondApplicantKycType = secondApplicantKycType;
    }

    /**
     * Works like the second applicant getter, for the third applicant.
     */
    public String getThirdApplicantFirstName() {
        return thirdApplicantFirstName;
    }

    public void setThirdApplicantFirstName(String thirdApplicantFirstName) {
        this.thirdApplicantFirstName = thirdApplicantFirstName;
    }

    public void setThirdApplicantLastName(String thirdApplicantLastName) {
        this.thirdApplicantLastName = thirdApplicantLastName;
    }

    public void setThirdApplicantDob(String thirdApplicantDob) {
        this.thirdApplicantDob = thirdApplicantDob;
    }

    public void setThirdApplicantPan(String thirdApplicantPan) {
        this.thirdApplicantPan = thirdApplicantPan;
    }

    public void setThirdApplicantPanExempt(String thirdApplicantPanExempt) {
        this.thirdApplicantPanExempt = thirdApplicantPanExempt;
    }

    public void setThirdApplicantPanExemptCategory(String thirdApplicantPanExemptCategory) {
        this.thirdApplicantPanExemptCategory = thirdApplicantPanExemptCategory;
    }

    public void setThirdApplicantKycType(String thirdApplicantKycType) {
        this.thirdApplicantKycType = thirdApplicantKycType;
    }

    /**
     * Returns the guardian's first name, or null if no guardian was set.
     */
    public String getGuardianFirstName() {
        return guardianFirstName;
    }

    public void setGuardianFirstName(String guardianFirstName) {
        this.guardianFirstName = guardianFirstName;
    }

    public void setGuardianLastName(String guardianLastName) {
        this.guardianLastName = guardianLastName;
    }

    public void setGuardianDob(String guardianDob) {
        this.guardianDob = guardianDob;
    }

    public void setGuardianPan(String guardianPan) {
        this.guardianPan = guardianPan;
    }

    public void setGuardianPanExempt(String guardianPanExempt) {
        this.guardianPanExempt = guardianPanExempt;
    }

    public void setGuardianPanExemptCategory(String guardianPanExemptCategory) {
        this.guardianPanExemptCategory = guardianPanExemptCategory;
    }

    public void setGuardianKycType(String guardianKycType) {
        this.guardianKycType = guardianKycType;
    }

    public void setAccountType1(String accountType1) {
        this.accountType1 = accountType1;
    }

    public void setAccountTypeText1(String accountTypeText1) {
        this.accountTypeText1 = accountTypeText1;
    }

    public void setAccountNo1(String accountNo1) {
        this.accountNo1 = accountNo1;
    }

    public void setIfscCode1(String ifscCode1) {
        this.ifscCode1 = ifscCode1;
    }

    public void setDefaultBankFlag1(String defaultBankFlag1) {
        this.defaultBankFlag1 = defaultBankFlag1;
    }

    public void setDivPayMode(String divPayMode) {
        this.divPayMode = divPayMode;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public void setApplicantAddLine1(String applicantAddLine1) {
        this.applicantAddLine1 = applicantAddLine1;
    }

    public void setApplicantAddLine2(String applicantAddLine2) {
        this.applicantAddLine2 = applicantAddLine2;
    }

    public void setApplicantAddLine3(String applicantAddLine3) {
        this.applicantAddLine3 = applicantAddLine3;
    }

    public void setApplicantCity(String applicantCity) {
        this.applicantCity = applicantCity;
    }

    public void setApplicantState(String applicantState) {
        this.applicantState = applicantState;
    }

    public void setApplicantStateText(String applicantStateText) {
        this.applicantStateText = applicantStateText;
    }

    public void setApplicantPinCode(String applicantPinCode) {
        this.applicantPinCode = applicantPinCode;
    }

    public void setApplicantEmail(String applicantEmail) {
        this.applicantEmail = applicantEmail;
    }

    public void setApplicantEmailRelation(String applicantEmailRelation) {
        this.applicantEmailRelation = applicantEmailRelation;
    }

    public void setApplicantMobile(String applicantMobile) {
        this.applicantMobile = applicantMobile;
    }

    public void setApplicantMobileRelation(String applicantMobileRelation) {
        this.applicantMobileRelation = applicantMobileRelation;
    }

    public void setApplicantCommunicationMode(String applicantCommunicationMode) {
        this.applicantCommunicationMode = applicantCommunicationMode;
    }

    public void setNriAddLine1(String nriAddLine1) {
        this.nriAddLine1 = nriAddLine1;
    }

    public void setNriAddLine2(String nriAddLine2) {
        this.nriAddLine2 = nriAddLine2;
    }

    public void setNriAddLine3(String nriAddLine3) {
        this.nriAddLine3 = nriAddLine3;
    }

    public void setNriCity(String nriCity) {
        this.nriCity = nriCity;
    }

    public void setNriPinCode(String nriPinCode) {
        this.nriPinCode = nriPinCode;
    }

    public void setNriState(String nriState) {
        this.nriState = nriState;
    }

    public void setNriCountry(String nriCountry) {
        this.nriCountry = nriCountry;
    }

    public void setNomineeOpted(String nomineeOpted) {
        this.nomineeOpted = nomineeOpted;
    }

    /**
     * Returns the first nominee's name, or null when unset; it does not consult nomineeOpted.
     */
    public String getNomineeName1() {
        return nomineeName1;
    }

    public void setNomineeName1(String nomineeName1) {
        this.nomineeName1 = nomineeName1;
    }

    public void setNomineePan1(String nomineePan1) {
        this.nomineePan1 = nomineePan1;
    }

    public void setNomineeRelation1(String nomineeRelation1) {
        this.nomineeRelation1 = nomineeRelation1;
    }

    public void setNomineePercent1(String nomineePercent1) {
        this.nomineePercent1 = nomineePercent1;
    }

    public void setNomineeMinorFlag1(String nomineeMinorFlag1) {
        this.nomineeMinorFlag1 = nomineeMinorFlag1;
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

    public void setApplicantSignature(String applicantSignature) {
        this.applicantSignature = applicantSignature;
    }

    public void setSecondApplicantSignature(String secondApplicantSignature) {
        this.secondApplicantSignature = secondApplicantSignature;
    }

    public void setThirdApplicantSignature(String thirdApplicantSignature) {
        this.thirdApplicantSignature = thirdApplicantSignature;
    }

    public void setCancelledChequeImage(String cancelledChequeImage) {
        this.cancelledChequeImage = cancelledChequeImage;
    }
}
