/*
 * Adds no fields to GenericResponse; it gives the submit call a response type of its own.
 */
package com.fenvora.finnsys.model.icici.response;

import com.fenvora.finnsys.model.response.GenericResponse;

public class RedeemSubmitResponse extends GenericResponse {
}
