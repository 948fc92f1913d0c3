/*
 * A scheme row for a redemption: the shared folio and volume fields plus a single schemeCode.
 */
package com.fenvora.finnsys.model.mfu;

public class MfuRedemptionSchemeDto extends AbstractSchemeDto{
    protected String schemeCode;

    public String getSchemeCode() {
        return schemeCode;
    }

    public void setSchemeCode(String schemeCode) {
        this.schemeCode = schemeCode;
    }
}
