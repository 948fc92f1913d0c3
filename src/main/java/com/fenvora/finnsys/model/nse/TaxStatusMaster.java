/*
 * Describes one tax status entry: a code, a description and five flags about the kind of holder it
 * covers. It is a plain bean with no behaviour or validation.
 */
package com.fenvora.finnsys.model.nse;

public class TaxStatusMaster {
    private String taxStatusCode;

    private String taxStatusDescription;

    /**
     * The flags are boxed Boolean, so each has three states: true, false, or null when never set.
     * Unboxing a null flag in a condition throws NullPointerException.
     */
    private Boolean minorFlag;

    private Boolean corporateFlag;

    private Boolean nomineeFlag;

    // True: Resident Individual, FALSE: NRI / OCI
    private Boolean residentFlag;

    /**
     * Like the other flags, jointHoldersFlag has no default and is null until setJointHoldersFlag
     * runs.
     */
    private Boolean jointHoldersFlag;

    public String getTaxStatusCode() {
        return taxStatusCode;
    }

    public void setTaxStatusCode(String taxStatusCode) {
        this.taxStatusCode = taxStatusCode;
    }

    public String getTaxStatusDescription() {
        return taxStatusDescription;
    }

    public void setTaxStatusDescription(String taxStatusDescription) {
        this.taxStatusDescription = taxStatusDescription;
    }

    public Boolean getMinorFlag() {
        return minorFlag;
    }

    public void setMinorFlag(Boolean minorFlag) {
        this.minorFlag = minorFlag;
    }

    public Boolean getCorporateFlag() {
        return corporateFlag;
    }

    public void setCorporateFlag(Boolean corporateFlag) {
        this.corporateFlag = corporateFlag;
    }

    public Boolean getNomineeFlag() {
        return nomineeFlag;
    }

    public void setNomineeFlag(Boolean nomineeFlag) {
        this.nomineeFlag = nomineeFlag;
    }

    public Boolean getResidentFlag() {
        return residentFlag;
    }

    public void setResidentFlag(Boolean residentFlag) {
        this.residentFlag = residentFlag;
    }

    public Boolean getJointHoldersFlag() {
        return jointHoldersFlag;
    }

    public void setJointHoldersFlag(Boolean jointHoldersFlag) {
        this.jointHoldersFlag = jointHoldersFlag;
    }
}
