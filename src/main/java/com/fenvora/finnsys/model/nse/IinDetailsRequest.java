package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Details of one IIN (IIN_DETAILS). Written as
 * NMFIIService/service_request/{appln_id, password, broker_code, iin}.
 */
@Root(name = "NMFIIService")
public class IinDetailsRequest {
    @Path("service_request")
    @Element(name = "appln_id")
    private String applicationId;

    @Path("service_request")
    @Element(name = "password")
    private String password;

    @Path("service_request")
    @Element(name = "broker_code")
    private String brokerCode;

    @Path("service_request")
    @Element(name = "iin")
    private String iin;

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBrokerCode(String brokerCode) {
        this.brokerCode = brokerCode;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }
}
