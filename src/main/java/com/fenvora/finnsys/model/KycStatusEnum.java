/*
 * Renaming a constant changes its name(), and so changes which status string it matches.
 */
package com.fenvora.finnsys.model;

/**
 * KYC states as the KYC server's status call names them; callers compare name().
 */
public enum KycStatusEnum {
    UNKNOWN, SUBMITTED, OK, ACCEPTED, FAILED, REJECTED
}
