/*
 * Sums a portfolio response into public totals: current value, purchase cost, dividends reinvested
 * and paid, and redemptions, taken from every subdata row of every data entry. The constructor
 * runs the calculation once. Calling calculateValuesForPortfolio again first resets those totals
 * and both maps, so results never accumulate across responses.
 */
package com.fenvora.finnsys.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FSPortfolioCalc {

	public double currentValue = 0;
	public double purchaseCost = 0;
	public double totalDivReinvestment = 0;
	public double totalRedemption = 0;
	public double totalDivPaid = 0;
	public double profitAndLoss = 0;
	public Map<String, Double> assetDetailMap = new HashMap<>();
	public Map<String, Double> assetInvestedValDetailMap = new HashMap<>();

	public FSPortfolioCalc(JSONObject fsPortfolioData) {
		calculateValuesForPortfolio(fsPortfolioData);
	}


	/**
	 * Every numeric field is read as text with commas removed. A missing key raises JSONException,
	 * which is caught here and leaves the totals partly summed. A value that does not parse throws
	 * NumberFormatException out of the method.
	 */
	public void calculateValuesForPortfolio(JSONObject responseJson) {
		try {
			currentValue = 0;
			purchaseCost = 0;
			totalDivReinvestment = 0;
			totalRedemption = 0;
			totalDivPaid = 0;
			assetDetailMap.clear();
			assetInvestedValDetailMap.clear();
			JSONArray dataArray = responseJson.getJSONArray("data");
			for (int i = 0; i < dataArray.length(); i++) {

				JSONObject dataJson = dataArray.getJSONObject(i);


				JSONArray subDataArray = dataJson.getJSONArray("subdata");
				for (int j = 0; j < subDataArray.length(); j++) {
					JSONObject subDataJson = subDataArray.getJSONObject(j);

					double closingValue = Double.parseDouble(subDataJson.getString("cval").replace(",", ""));
					double divReinvestment = Double.parseDouble(subDataJson.getString("divr").replace(",", ""));
					double divPaid = Double.parseDouble(subDataJson.getString("divp").replace(",", ""));
					totalDivPaid += divPaid;
					totalDivReinvestment += divReinvestment;
					// purchases plus switch-ins minus switch-outs
					double purchaseValue = Double.parseDouble(subDataJson.getString("pur").replace(",", ""))
							+ Double.parseDouble(subDataJson.getString("sin").replace(",", ""))
							- Double.parseDouble(subDataJson.getString("sout").replace(",", ""));
					double redemptionValue = Double.parseDouble(subDataJson.getString("red").replace(",", ""));

					currentValue += closingValue;
					// A row whose purchases plus switch-ins minus switch-outs comes out negative
					// adds nothing to the cost. Example: pur 1000, sin 0 and sout 1500 give -500,
					// so the row is skipped.
					if (purchaseValue >= 0) {
						purchaseCost += purchaseValue;
					}
					totalRedemption += redemptionValue;
				}

			}

		} catch (JSONException jsonE) {
			jsonE.printStackTrace();
		}


	}
}
