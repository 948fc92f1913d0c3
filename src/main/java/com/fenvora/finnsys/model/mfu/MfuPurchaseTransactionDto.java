/*
 * A purchase transaction whose schemes list holds MfuPurchaseSchemeDto rows; the payment fields
 * and switch-level fields are inherited from its abstract parent.
 */
package com.fenvora.finnsys.model.mfu;

import java.util.List;

public class MfuPurchaseTransactionDto extends AbstractMfuPurchaseTransactionDto {
    protected List<MfuPurchaseSchemeDto> schemes;

    public List<MfuPurchaseSchemeDto> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<MfuPurchaseSchemeDto> schemes) {
        this.schemes = schemes;
    }
}
