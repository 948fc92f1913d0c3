/*
 * A switch transaction whose scheme list holds MfuSwitchSchemeDto rows; all its other fields come
 * from AbstractMfuSwitchTransactionDto.
 */
package com.fenvora.finnsys.model.mfu;

import java.util.List;

public class MfuSwitchTransactionDto extends AbstractMfuSwitchTransactionDto {
    private List<MfuSwitchSchemeDto> schemes;

    public List<MfuSwitchSchemeDto> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<MfuSwitchSchemeDto> schemes) {
        this.schemes = schemes;
    }
}
