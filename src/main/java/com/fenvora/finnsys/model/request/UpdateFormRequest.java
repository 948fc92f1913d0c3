/*
 * Request body that wraps one form: ids, a save flag and a type, all strings, plus data typed
 * Object so that any form class can be attached. Nothing here checks that type agrees with the
 * class placed in data.
 */
package com.fenvora.finnsys.model.request;

/**
 * Body of onboardings/updateForm. data is one of the *FormData classes, written with its own
 * fields.
 */
public class UpdateFormRequest {
    private String merchantId;
    private String save;
    private String type;
    private Object data;
    private String arn;
    private String investorId;

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }
}
