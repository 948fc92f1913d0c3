/*
 * A serializable value holder for one holding's scheme, valuation, date and flag fields, read and
 * written only through its getter and setter pairs. No method computes, parses or checks anything,
 * and no field depends on another. The boxed Integer and Double fields stay null until set, the
 * boolean flags start false, and every date, return figure and change figure is kept as a String
 * exactly as the caller supplied it.
 */
package com.fenvora.finnsys.model;

import java.io.Serializable;

public class InvestmentBean implements Serializable
{
    /**
     * Declared first but its accessors sit near the end of the class; like the other String fields
     * it is null until setAmcId is called.
     */
    private String amcId;

    private String investorName;

    private String folioNumber;

    /**
     * Boxed rather than int, so a record whose scheme id was never set returns null from
     * getSchemeId instead of 0.
     */
    private Integer schemeId;

    private String schemeName;

    private String schemeType;

    private Integer schemeTypeId;

    private String assetType;

    private Integer assetTypeId;

    private String riskCategory;

    private String schemeObjective;

    /**
     * nav is the numeric value while currentNav below is a separate String; the two are set
     * independently and nothing keeps them in step.
     */
    private Double nav;

    private String currentNav;

    /**
     * costValue, currentValue and profitLoss are three independent Doubles; setting one never
     * changes another.
     */
    private Double costValue;

    private String startDate;

    private Double balanceUnits;

    /**
     * xirr and cagr are Strings, so any number formatting or placeholder text is kept exactly as
     * passed to the setter.
     */
    private String xirr;

    private String cagr;

    private Double currentValue;

    private String lastTransactionDate;

    /**
     * The flags default to false; their accessors are isSIP/setSIP and so on, so the JavaBeans
     * property names are SIP, STP and SWP rather than isSIP.
     */
    private boolean isSIP, isSTP, isSWP;

    private String mappedGoalName;

    /**
     * highValue and lowValue are stored separately with no check that high is at least low.
     */
    private Double highValue;

    private Double lowValue;

    /**
     * materialiseDate, currentNavDate, startDate and lastTransactionDate are unparsed Strings, so
     * their format is whatever the caller supplies.
     */
    private String materialiseDate;

    private String currentNavDate;

    private String changeFromYesterday;

    /**
     * Both joint names share one declaration and are null until set; their accessors keep the
     * underscore, giving getJoint_name1 and getJoint_name2.
     */
    private String joint_name1, joint_name2;

    public String getInvestorName() {
        return investorName;
    }

    public void setInvestorName(String investorName) {
        this.investorName = investorName;
    }

    public String getFolioNumber() {
        return folioNumber;
    }

    public void setFolioNumber(String folioNumber) {
        this.folioNumber = folioNumber;
    }

    public Integer getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Integer schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(String schemeType) {
        this.schemeType = schemeType;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getRiskCategory() {
        return riskCategory;
    }

    public void setRiskCategory(String riskCategory) {
        this.riskCategory = riskCategory;
    }

    public Double getNav() {
        return nav;
    }

    public void setNav(Double nav) {
        this.nav = nav;
    }

    public Double getBalanceUnits() {
        return balanceUnits;
    }

    public void setBalanceUnits(Double balanceUnits) {
        this.balanceUnits = balanceUnits;
    }

    public String getXirr() {
        return xirr;
    }

    public void setXirr(String xirr) {
        this.xirr = xirr;
    }

    public Double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public String getLastTransactionDate() {
        return lastTransactionDate;
    }

    public void setLastTransactionDate(String lastTransactionDate) {
        this.lastTransactionDate = lastTransactionDate;
    }

    public boolean isSIP() {
        return isSIP;
    }

    public void setSIP(boolean SIP) {
        isSIP = SIP;
    }

    public boolean isSTP() {
        return isSTP;
    }

    public void setSTP(boolean STP) {
        isSTP = STP;
    }

    public boolean isSWP() {
        return isSWP;
    }

    public void setSWP(boolean SWP) {
        isSWP = SWP;
    }

    public String getMappedGoalName() {
        return mappedGoalName;
    }

    public void setMappedGoalName(String mappedGoalName) {
        this.mappedGoalName = mappedGoalName;
    }

    public Double getHighValue() {
        return highValue;
    }

    public void setHighValue(Double highValue) {
        this.highValue = highValue;
    }

    public Double getLowValue() {
        return lowValue;
    }

    public void setLowValue(Double lowValue) {
        this.lowValue = lowValue;
    }

    public Double getCostValue() {
        return costValue;
    }

    public void setCostValue(Double costValue) {
        this.costValue = costValue;
    }

    public Integer getSchemeTypeId() {
        return schemeTypeId;
    }

    public void setSchemeTypeId(Integer schemeTypeId) {
        this.schemeTypeId = schemeTypeId;
    }

    public Integer getAssetTypeId() {
        return assetTypeId;
    }

    public void setAssetTypeId(Integer assetTypeId) {
        this.assetTypeId = assetTypeId;
    }

    public String getMaterialiseDate() {
        return materialiseDate;
    }

    public void setMaterialiseDate(String materialiseDate) {
        this.materialiseDate = materialiseDate;
    }

    public String getCurrentNavDate() {
        return currentNavDate;
    }

    public void setCurrentNavDate(String currentNavDate) {
        this.currentNavDate = currentNavDate;
    }

    public String getChangeFromYesterday() {
        return changeFromYesterday;
    }

    public void setChangeFromYesterday(String changeFromYesterday) {
        this.changeFromYesterday = changeFromYesterday;
    }

    public String getSchemeObjective() {
        return schemeObjective;
    }

    public void setSchemeObjective(String schemeObjective) {
        this.schemeObjective = schemeObjective;
    }

    public String getCurrentNav() {
        return currentNav;
    }

    public void setCurrentNav(String currentNav) {
        this.currentNav = currentNav;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * profitLoss is stored as given; it is not checked against currentValue minus costValue.
     */
    private Double profitLoss;

    public Double getProfitLoss() {
        return profitLoss;
    }

    public void setProfitLoss(Double profitLoss) {
        this.profitLoss = profitLoss;
    }

    public String getAmcId() {
        return amcId;
    }

    public void setAmcId(String amcId) {
        this.amcId = amcId;
    }

    /**
     * actualFolio is a field of its own, separate from folioNumber; neither setter changes the
     * other.
     */
    private String actualFolio;

    public String getActualFolio() {
        return actualFolio;
    }

    public void setActualFolio(String actualFolio) {
        this.actualFolio = actualFolio;
    }

    /**
     * The explicit false matches the default; it is not tied to any of the holding data and only
     * changes through setExpanded.
     */
    private boolean isExpanded = false;

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getJoint_name1() {
        return joint_name1;
    }

    public void setJoint_name1(String joint_name1) {
        this.joint_name1 = joint_name1;
    }

    public String getJoint_name2() {
        return joint_name2;
    }

    public void setJoint_name2(String joint_name2) {
        this.joint_name2 = joint_name2;
    }

    public String getCagr() {
        return cagr;
    }

    public void setCagr(String cagr) {
        this.cagr = cagr;
    }
}
