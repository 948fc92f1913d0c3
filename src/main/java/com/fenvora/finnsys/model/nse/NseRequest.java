/*
 * Holds the three login fields as @Element members without @Path, so their placement comes from
 * the enclosing element, not from a fixed service_request path as in the NMFIIService request
 * classes; only setters exist.
 */
package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Element;

/**
 * Login fields every NSE service_request starts with. Simple XML writes these inherited elements
 * inside the subclass's own element; all three must be set.
 */
public class NseRequest {
    @Element(name = "appln_id")
    private String applicationId;

    @Element(name = "password")
    private String password;

    @Element(name = "broker_code")
    private String brokerCode;

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBrokerCode(String brokerCode) {
        this.brokerCode = brokerCode;
    }
}
