/*
 * Receives a dialog's outcome as two strings, an action and a state.
 */
package com.fenvora.finnsys.common;

public interface IDialogCallback {
    void dialogResponse(String action, String state);
}
