/*
 * Bean holding the mmrn, uniqueRefNo and approveLink strings next to the fields inherited from
 * GenericResponse; each starts as null and has a plain getter and setter with no checks.
 */
package com.fenvora.finnsys.model.mfu.mandates;

import com.fenvora.finnsys.model.response.GenericResponse;

public class MfuCreateMandateResponse extends GenericResponse {
    private String mmrn;

    private String uniqueRefNo;

    private String approveLink;

    public String getMmrn() {
        return mmrn;
    }

    public void setMmrn(String mmrn) {
        this.mmrn = mmrn;
    }

    public String getUniqueRefNo() {
        return uniqueRefNo;
    }

    public void setUniqueRefNo(String uniqueRefNo) {
        this.uniqueRefNo = uniqueRefNo;
    }

    public String getApproveLink() {
        return approveLink;
    }

    public void setApproveLink(String approveLink) {
        this.approveLink = approveLink;
    }
}
