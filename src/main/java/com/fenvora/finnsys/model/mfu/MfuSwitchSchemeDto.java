/*
 * A scheme row for a switch, naming the source and target scheme codes and the dividend option
 * alongside the shared folio and volume fields.
 */
package com.fenvora.finnsys.model.mfu;

public class MfuSwitchSchemeDto extends AbstractSchemeDto {
    /**
     * A redemption row has a single schemeCode, but a switch row needs two codes; nothing here
     * checks that they are set or that they differ.
     */
    protected String sourceSchemeCode;
    protected String targetSchemeCode;
    protected String dividendOption;

    public String getSourceSchemeCode() {
        return sourceSchemeCode;
    }

    public void setSourceSchemeCode(String sourceSchemeCode) {
        this.sourceSchemeCode = sourceSchemeCode;
    }

    public String getTargetSchemeCode() {
        return targetSchemeCode;
    }

    public void setTargetSchemeCode(String targetSchemeCode) {
        this.targetSchemeCode = targetSchemeCode;
    }

    public String getDividendOption() {
        return dividendOption;
    }

    public void setDividendOption(String dividendOption) {
        this.dividendOption = dividendOption;
    }
}
