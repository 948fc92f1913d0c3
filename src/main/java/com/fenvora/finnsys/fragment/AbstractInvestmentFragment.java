/*
 * Serves as the base for holdings pages. onCreate reads the host's list once and passes it through
 * the page's filterInvestments. The abstract reload, investor and sorting hooks let the host
 * refresh a page without recreating it.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.model.InvestmentBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the holdings screen: it takes the holdings the host hands over ("param1") and keeps
 * those its page shows.
 */
public abstract class AbstractInvestmentFragment extends Fragment {
    /**
     * Starts empty, so a page created without "param1" still has a non-null list.
     */
    protected List<InvestmentBean> investmentList = new ArrayList<>();
    protected boolean individualPortfolioView;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filtering happens once, at creation; the filtered list replaces the empty default, so a
        // page only ever sees what its filterInvestments returned.
        if (getArguments() != null && getArguments().containsKey("param1")) {
            investmentList = filterInvestments((List<InvestmentBean>) getArguments().getSerializable("param1"));
        }
    }

    /**
     * Receives the whole list passed as "param1" and returns the subset this page keeps.
     */
    protected abstract List<InvestmentBean> filterInvestments(List<InvestmentBean> investmentList);

    protected abstract void reloadScreen();

    protected abstract void updateInvestorSelection(String selectedInvestor);

    protected abstract void updateSortingSelection(String selectedSorting);
}
