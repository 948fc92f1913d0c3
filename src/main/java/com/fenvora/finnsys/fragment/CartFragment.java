package com.fenvora.finnsys.fragment;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.listener.OnCartFragmentReloadListener;

import org.json.JSONArray;

/**
 * One tab of the cart; written with the cart.
 */
public class CartFragment extends Fragment implements OnCartFragmentReloadListener {
    public static CartFragment newInstance(String subTxnType, JSONArray results) {
        return new CartFragment();
    }

    public void deleteSelectedItems() {
    }

    @Override
    public void reloadFragment(JSONArray results) {
    }
}
