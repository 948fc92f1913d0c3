/*
 * A systematic scheme row used by SIP transactions, adding a dividend option to MfuSwpSchemeDto.
 */
package com.fenvora.finnsys.model.mfu;

public class MfuSystematicSchemeDto extends MfuSwpSchemeDto {
    private String dividendOption;

    public String getDividendOption() {
        return dividendOption;
    }

    public void setDividendOption(String dividendOption) {
        this.dividendOption = dividendOption;
    }
}
