/*
 * A purchase scheme row: a redemption scheme row (scheme code plus folio and volume fields) with a
 * dividend option added.
 */
package com.fenvora.finnsys.model.mfu;

public class MfuPurchaseSchemeDto extends MfuRedemptionSchemeDto {
    protected String dividendOption;

    public String getDividendOption() {
        return dividendOption;
    }

    public void setDividendOption(String dividendOption) {
        this.dividendOption = dividendOption;
    }
}
