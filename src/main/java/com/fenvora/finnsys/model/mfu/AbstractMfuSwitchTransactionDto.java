/*
 * Adds arn and euin on top of the base transaction fields. Both have setters only, and being
 * protected, subclasses can read them directly.
 */
package com.fenvora.finnsys.model.mfu;

/**
 * Adds the distributor's arn and euin. Each subclass declares its own schemes list, so this class
 * must not.
 */
public abstract class AbstractMfuSwitchTransactionDto extends AbstractMfuTransactionDto {
    protected String arn;
    protected String euin;

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setEuin(String euin) {
        this.euin = euin;
    }
}
