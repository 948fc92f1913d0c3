/*
 * Adds nothing to GenericResponse; it gives the CAN proof upload reply a type of its own.
 */
package com.fenvora.finnsys.model.mfu.cans;

import com.fenvora.finnsys.model.response.GenericResponse;

public class MfuCanProofUploadResponse extends GenericResponse {
}
