/*
 * Declares no fields, so the reply is parsed and then discarded.
 */
package com.fenvora.finnsys.model.response;

public class PennyTransferExecuteResponse {
}
