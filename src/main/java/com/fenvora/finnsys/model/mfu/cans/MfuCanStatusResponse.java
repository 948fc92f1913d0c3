/*
 * Holds the fields read back for a can, on top of what GenericResponse carries: the can value, its
 * status, one nominee link per holder position for up to three holders, and a list of error
 * strings. Each getter returns the stored reference as it is. A caller that changes the list from
 * getErrors therefore changes this object's list.
 */
package com.fenvora.finnsys.model.mfu.cans;

import com.fenvora.finnsys.model.response.GenericResponse;

import java.util.List;

public class MfuCanStatusResponse extends GenericResponse {
    private String can;

    private String status;

    /**
     * Each holder position has its own link. Nothing here gives them a default, so any of the
     * three stays null until its setter runs.
     */
    private String primaryHolderNomineeLink;
    private String secondHolderNomineeLink;
    private String thirdHolderNomineeLink;

    /**
     * Null until setErrors is called. The setter stores the caller's list itself, not a copy.
     */
    private List<String> errors;

    public String getCan() {
        return can;
    }

    public void setCan(String can) {
        this.can = can;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPrimaryHolderNomineeLink() {
        return primaryHolderNomineeLink;
    }

    public void setPrimaryHolderNomineeLink(String primaryHolderNomineeLink) {
        this.primaryHolderNomineeLink = primaryHolderNomineeLink;
    }

    public String getSecondHolderNomineeLink() {
        return secondHolderNomineeLink;
    }

    public void setSecondHolderNomineeLink(String secondHolderNomineeLink) {
        this.secondHolderNomineeLink = secondHolderNomineeLink;
    }

    public String getThirdHolderNomineeLink() {
        return thirdHolderNomineeLink;
    }

    public void setThirdHolderNomineeLink(String thirdHolderNomineeLink) {
        this.thirdHolderNomineeLink = thirdHolderNomineeLink;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
