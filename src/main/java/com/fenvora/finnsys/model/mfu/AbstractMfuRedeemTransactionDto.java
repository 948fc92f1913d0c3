/*
 * Extends the common transaction fields with payout bank details (flag, account number, MICR and
 * IFSC); MfuRedeemTransactionDto adds the scheme list on top. Unlike the purchase side, it does
 * not build on AbstractMfuSwitchTransactionDto.
 */
package com.fenvora.finnsys.model.mfu;

public abstract class AbstractMfuRedeemTransactionDto extends AbstractMfuTransactionDto {
    /**
     * A free-form string flag; no values are checked here.
     */
    protected String payoutFlag;
    protected String payoutAccountNo;
    protected String payoutMicrNo;
    protected String payoutIfscCode;

    public String getPayoutFlag() {
        return payoutFlag;
    }

    public void setPayoutFlag(String payoutFlag) {
        this.payoutFlag = payoutFlag;
    }

    public String getPayoutAccountNo() {
        return payoutAccountNo;
    }

    public void setPayoutAccountNo(String payoutAccountNo) {
        this.payoutAccountNo = payoutAccountNo;
    }

    public String getPayoutMicrNo() {
        return payoutMicrNo;
    }

    public void setPayoutMicrNo(String payoutMicrNo) {
        this.payoutMicrNo = payoutMicrNo;
    }

    public String getPayoutIfscCode() {
        return payoutIfscCode;
    }

    public void setPayoutIfscCode(String payoutIfscCode) {
        this.payoutIfscCode = payoutIfscCode;
    }
}
