package com.fenvora.finnsys.fragment;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.model.InvestmentBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the holdings pages; written with the holdings.
 */
public abstract class AbstractInvestmentFragment extends Fragment {
    protected List<InvestmentBean> investmentList = new ArrayList<>();
    protected boolean individualPortfolioView;

    protected abstract List<InvestmentBean> filterInvestments(List<InvestmentBean> investmentList);

    protected abstract void reloadScreen();

    protected abstract void updateInvestorSelection(String selectedInvestor);

    protected abstract void updateSortingSelection(String selectedSorting);
}
