/*
 * Lets the top step of StepsActivity take the back key first.
 */
package com.fenvora.finnsys.common;

public interface IFragmentBackPressedListener {
    /**
     * @return true when the fragment handled the back key and the host must not pop it.
     */
    boolean backPressed();
}
