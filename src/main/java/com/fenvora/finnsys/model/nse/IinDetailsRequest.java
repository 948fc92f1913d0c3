package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Root;

/**
 * Details of one IIN (IIN_DETAILS). Same body as the bank lookup:
 * NMFIIService/service_request/{appln_id, password, broker_code, iin}.
 */
@Root(name = "NMFIIService")
public class IinDetailsRequest extends AdditionalBankMandateRequest {
}
