/*
 * Lets an implementer be told to show (true) or hide (false) a dropdown.
 */
package com.fenvora.finnsys.common;

public interface IAddressKYCListener {
    void showHideDropdown(boolean show);
}
