package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Root;

/**
 * Mandates of an IIN (ACH_MANDATE_REPORT). Same body as the bank lookup, so one object serves both
 * calls.
 */
@Root(name = "NMFIIService")
public class AchMandateReportRequest extends AdditionalBankMandateRequest {
}
