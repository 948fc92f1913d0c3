/*
 * A serializable record of one nominee's name, relation and share, all strings; only the name has
 * a getter.
 */
package com.fenvora.finnsys.model;

import java.io.Serializable;

public class NomineeBean implements Serializable {
    private String nomineeName;
    private String nomineeRelation;
    /**
     * Kept as text. Nothing here checks that it is a number or that the shares add up to 100.
     */
    private String nomineePercentage;

    public String getNomineeName() {
        return nomineeName;
    }

    public void setNomineeName(String nomineeName) {
        this.nomineeName = nomineeName;
    }

    public void setNomineeRelation(String nomineeRelation) {
        this.nomineeRelation = nomineeRelation;
    }

    public void setNomineePercentage(String nomineePercentage) {
        this.nomineePercentage = nomineePercentage;
    }
}
