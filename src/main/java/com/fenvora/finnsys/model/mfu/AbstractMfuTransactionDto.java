/*
 * Holds the can, the joint-holder flag and the holder list, which AbstractMfuRedeemTransactionDto
 * and its subclass inherit.
 */
package com.fenvora.finnsys.model.mfu;

import java.util.List;

public abstract class AbstractMfuTransactionDto {
    protected String can;
    protected String jointHolderFlag;
    /**
     * setHolders stores the given list reference, so later changes by the caller show through
     * getHolders; null is accepted.
     */
    protected List<MfuTransactionHolderDto> holders;

    public String getCan() {
        return can;
    }

    public void setCan(String can) {
        this.can = can;
    }

    public String getJointHolderFlag() {
        return jointHolderFlag;
    }

    public void setJointHolderFlag(String jointHolderFlag) {
        this.jointHolderFlag = jointHolderFlag;
    }

    public List<MfuTransactionHolderDto> getHolders() {
        return holders;
    }

    public void setHolders(List<MfuTransactionHolderDto> holders) {
        this.holders = holders;
    }
}
