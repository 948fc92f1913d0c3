/*
 * Names the UI generations on which Config switches dashboard features.
 */
package com.fenvora.finnsys.common;

public enum UIVersion {
	oldV1, v2;

}
