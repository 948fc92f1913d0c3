/*
 * A single callback that passes a JSONArray of results to reload with.
 */
package com.fenvora.finnsys.listener;

import org.json.JSONArray;

public interface OnCartFragmentReloadListener {
    void reloadFragment(JSONArray results);
}
