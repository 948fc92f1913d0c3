/*
 * StepsActivity calls this whenever a back-stack change leaves this step on top.
 */
package com.fenvora.finnsys.common;

public interface IFragmentVisibleListener {
    void onFragmentVisible();
}
