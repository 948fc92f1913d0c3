/*
 * A redemption transaction that pairs the inherited payout and holder fields with a list of
 * MfuRedemptionSchemeDto rows, which is stored by reference.
 */
package com.fenvora.finnsys.model.mfu;

import java.util.List;

public class MfuRedeemTransactionDto extends AbstractMfuRedeemTransactionDto {
    private List<MfuRedemptionSchemeDto> schemes;

    public List<MfuRedemptionSchemeDto> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<MfuRedemptionSchemeDto> schemes) {
        this.schemes = schemes;
    }
}
