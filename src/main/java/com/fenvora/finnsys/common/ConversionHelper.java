/*
 * Turns server JSON arrays into app model lists: goal objects pass through unchanged, investment
 * rows are mapped field by field into InvestmentBean and filtered by balance units, and IIN rows
 * are wrapped together with the investor name. An element that is not a JSON object is logged and
 * skipped, and the rest of the list is still built.
 */
package com.fenvora.finnsys.common;

import com.fenvora.finnsys.model.InvestmentBean;
import com.fenvora.finnsys.model.InvestorIinBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversionHelper {

	public static List<JSONObject> convertToGoalsList(JSONArray dataArray) {
		List<JSONObject> targetGoals = new ArrayList<>();
		for (int i = 0; i < dataArray.length(); i++) {
			try {
				JSONObject targetObj = dataArray.getJSONObject(i);
				targetGoals.add(targetObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return targetGoals;
	}

	/**
	 * With isZeroBalance true, only holdings whose balance units are exactly 0 are kept; otherwise
	 * only those above 0 are kept, so a negative balance appears in neither list. Example: units
	 * 0, 12.5 and -1 give [0] in the first case or [12.5] in the second.
	 */
	public static List<InvestmentBean> convertToInvestmentList(JSONArray array, boolean isZeroBalance) {
		List<InvestmentBean> investments = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				InvestmentBean invest = convertToInvestmentBean(obj);
				if (isZeroBalance) {
					if (invest.getBalanceUnits() == 0d) {
						investments.add(invest);
					}
				} else {
					if (invest.getBalanceUnits() > 0d) {
						investments.add(invest);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return investments;
	}

	/**
	 * Every field is read with an opt call and a default, so a missing key never throws; text
	 * fields fall back to "-" and numeric fields to 0.
	 */
	public static InvestmentBean convertToInvestmentBean(JSONObject obj) {
		InvestmentBean invest = new InvestmentBean();
		String investor = obj.optString("invname", "-");
		invest.setInvestorName(investor);
		String folioNo = obj.optString("folio", "-");
		invest.setFolioNumber(folioNo);
		String schemeName = obj.optString("schemename", "-");
		invest.setSchemeName(schemeName);
		double currNavValue = obj.optDouble("currnav", 0.0d);
		invest.setNav(currNavValue);
		int schemeId = obj.optInt("schemeid", 0);
		invest.setSchemeId(schemeId);
		String assetType = obj.optString("assettype", "-");

		invest.setAssetType(assetType);

		int assetTypeId = obj.optInt("assettypeid", 0);
		invest.setAssetTypeId(assetTypeId);
		double balUnits = obj.optDouble("balunits", 0.0d);
		invest.setBalanceUnits(balUnits);
		String schemeType = obj.optString("schemetype", "-");
		invest.setSchemeType(schemeType);
		int schemeTypeId = obj.optInt("schemetypeid", 0);
		invest.setSchemeTypeId(schemeTypeId);
		String lastNavDate = obj.optString("currnavdate", "-");
		invest.setCurrentNavDate(lastNavDate);
		// Prefers lasttxndate, falls back to lasttxndt, then to "-".
		String lastTrnDate = obj.optString("lasttxndate", obj.optString("lasttxndt", "-"));
		invest.setLastTransactionDate(lastTrnDate);
		String startDate = obj.optString("stdt", "-");
		invest.setStartDate(startDate);
		String materialiseDate = obj.optString("matdate", "-");
		invest.setMaterialiseDate(materialiseDate);
		String xirr = obj.optString("xirr", "-");
		invest.setXirr(xirr);
		String cagr = obj.optString("cagr", "-");
		invest.setCagr(cagr);
		// Amounts may arrive with thousands separators, so commas are stripped before parsing;
		// "1,234.50" becomes 1234.5. If the text still fails to parse, the setter is not called.
		String costValue = obj.optString("purcost", "0");
		costValue = costValue.replace(",", "");
		try {
			invest.setCostValue(Double.parseDouble(costValue));
		} catch (Exception ignore) {

		}
		// A missing currval gives "-", which fails to parse, so the current value is left unset.
		String currentValue = obj.optString("currval", "-");
		currentValue = currentValue.replace(",", "");
		try {
			invest.setCurrentValue(Double.parseDouble(currentValue));
		} catch (Exception ignore) {

		}

		boolean isSip = obj.optBoolean("sip");
		invest.setSIP(isSip);
		boolean isStp = obj.optBoolean("stp");
		invest.setSTP(isStp);
		boolean isSwp = obj.optBoolean("swp");
		invest.setSWP(isSwp);

		String gname = obj.optString("gname", "-");
		invest.setMappedGoalName(gname);

		String amcId = obj.optString("amc_id", "-");
		invest.setAmcId(amcId);

		String profitLoss = obj.optString("pl", "-");
		profitLoss = profitLoss.replace(",", "");
		try {
			invest.setProfitLoss(Double.parseDouble(profitLoss));
		} catch (Exception ignore) {

		}
		String actualFolio = obj.optString("actualfolio", "-");
		invest.setActualFolio(actualFolio);

		// Set only when the key is present and not JSON null; otherwise the setter is never
		// called.
		if (obj.has("change") && !obj.isNull("change")) {
			String changeFromYesterday = obj.optString("change", "-");
			invest.setChangeFromYesterday(changeFromYesterday);
		}
		if (obj.has("schemeobj")) {
			invest.setSchemeObjective(obj.optString("schemeobj", "-"));
		}

		return invest;

	}

	/**
	 * Each element becomes one InvestorIinBean, and all of them share the same investorName.
	 */
	public static List<InvestorIinBean> convertToInvestorIinList(String investorName, JSONArray array) {
		List<InvestorIinBean> investorIinList = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				InvestorIinBean investorIinBean = new InvestorIinBean(investorName, obj);
				investorIinList.add(investorIinBean);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return investorIinList;
	}
}
