/*
 * Builds one investor account from a JSON record whose layout depends on the registrar string
 * passed to the constructor. The NSE branch reads an identifier and an active flag. The MFU branch
 * also builds holder, bank, mandate and nominee lists, and any other registrar reads a code with
 * optional bank and PAN. After construction, setAdditionalData can overwrite holding, PAN, tax
 * status, bank, branch city and nominee from a string map. The list fields are filled only on the
 * MFU branch and stay null otherwise.
 */
package com.fenvora.finnsys.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvestorIinBean implements Serializable {

    private Long investorId;

    private String investorName;

    private String iin;

    /**
     * Set true only by the branch rules in the constructor; it stays false for an NSE record
     * unless IS_IIN_ACTIVE is exactly "Y", and for an MFU record unless ACT_STATUS is "1".
     */
    private boolean isIinActive;

    private String holding, pan, taxStatus, nominee, bankAccount, branchCity;

    /**
     * The three tags are read after the registrar branch, so every record gets them; a missing key
     * leaves an empty string, because org.json optString defaults to "".
     */
    private String iinTag;

    private String codeTag;

    private String canTag;

    /**
     * These lists are null after construction for NSE and other registrars; only the MFU branch
     * assigns them, and bankList and nomineeList only when their array key is present.
     */
    private List<BankBean> bankList;

    private List<HolderBean> holderList;

    private List<OtmBean> otmList;

    private List<NomineeBean> nomineeList;

    /**
     * registrar is compared ignoring case. "NSE" and "MFU" get their own layouts, and any other
     * value, null included, takes the generic branch. A required key that is missing throws a
     * JSONException to the caller, so no account is built from the record.
     */
    public InvestorIinBean(String registrar, JSONObject data) throws JSONException {
        try {
            // INV_ID is required.
            investorId = data.getLong("INV_ID");
            // INV_NAME is optional here, and on the MFU branch it is overwritten by the required
            // CAN_TAG.
            if (data.has("INV_NAME")) {
                investorName = data.getString("INV_NAME");
            }
            if ("NSE".equalsIgnoreCase(registrar)) {
                iin = data.getString("IIN");
                // IS_IIN_ACTIVE is required, and the comparison is case sensitive, so "y" or "Yes"
                // leaves the account inactive.
                isIinActive = "Y".equals(data.getString("IS_IIN_ACTIVE"));
            } else if ("MFU".equalsIgnoreCase(registrar)) {
                iin = data.getString("CAN_ID");
                investorName = data.getString("CAN_TAG");
                holding = data.getString("HOLDING");
                // The account PAN comes from 1ST_APPL_PAN and is required even when 1ST_APPL_NAME
                // is empty and no primary holder is added.
                pan = data.getString("1ST_APPL_PAN");
                taxStatus = data.getString("RESI_STATUS");
                // optString returns "" for a missing ACT_STATUS, so a missing key leaves the flag
                // false instead of throwing.
                if (data.optString("ACT_STATUS", "").equals("1")) {
                    isIinActive = true;
                }

                // Created on every MFU record, so a record with no holder names gives an empty
                // list rather than null.
                holderList = new ArrayList<>();

                // Primary Holder
                if (!data.optString("1ST_APPL_NAME", "").equals("")) {
                    // Holders are appended in the fixed order PRI, SEC, THR, POA, and only when
                    // the name is non-empty. Once a name is present, its PAN and date keys become
                    // required, and a missing one fails the whole record.
                    HolderBean holderBean = new HolderBean();
                    holderBean.setHolderType("PRI");
                    holderBean.setHolderName(data.getString("1ST_APPL_NAME"));
                    holderBean.setHolderPan(data.getString("1ST_APPL_PAN"));
                    holderBean.setHolderDate(data.getString("1ST_APPL_DATE"));
                    holderList.add(holderBean);
                }

                // Secondary Holder
                if (!data.optString("JH1_NAME", "").equals("")) {
                    HolderBean holderBean = new HolderBean();
                    holderBean.setHolderType("SEC");
                    holderBean.setHolderName(data.getString("JH1_NAME"));
                    holderBean.setHolderPan(data.getString("JH1_PAN"));
                    holderBean.setHolderDate(data.getString("JH1_DATE"));
                    holderList.add(holderBean);
                }

                // Third Holder
                if (!data.optString("JH2_NAME", "").equals("")) {
                    HolderBean holderBean = new HolderBean();
                    holderBean.setHolderType("THR");
                    holderBean.setHolderName(data.getString("JH2_NAME"));
                    holderBean.setHolderPan(data.getString("JH2_PAN"));
                    holderBean.setHolderDate(data.getString("JH2_DATE"));
                    holderList.add(holderBean);
                }

                // POA Holder
                if (!data.optString("GUARD_NAME", "").equals("")) {
                    HolderBean holderBean = new HolderBean();
                    holderBean.setHolderType("POA");
                    holderBean.setHolderName(data.getString("GUARD_NAME"));
                    holderBean.setHolderPan(data.getString("GUARD_PAN"));
                    holderBean.setHolderDate(data.getString("GUARD_DATE"));
                    holderList.add(holderBean);
                }

                // Bank Accounts
                if (data.has("BANKLIST")) {
                    JSONArray bankAccounts = data.getJSONArray("BANKLIST");
                    bankList = new ArrayList<>();
                    if (bankAccounts.length() > 0) {
                        for (int j = 0; j < bankAccounts.length(); j++) {
                            JSONObject bankData = bankAccounts.getJSONObject(j);
                            BankBean bankBean = new BankBean();
                            bankBean.setBankId(bankData.getString("BANK_ID"));
                            bankBean.setBankName(bankData.getString("BANK_NAME"));
                            bankBean.setBankMicr(bankData.getString("BANK_MICR"));
                            bankBean.setBankIfsc(bankData.getString("BANK_IFSC"));
                            bankBean.setBankAccountNo(bankData.getString("BANK_AC_NO"));
                            bankBean.setBankAccountType(bankData.getString("BANK_AC_TYPE"));
                            bankList.add(bankBean);
                        }
                    }
                }

                // OTM List
                otmList = new ArrayList<>();
                if (data.has("OTMLIST")) {
                    JSONArray otmArray = data.getJSONArray("OTMLIST");
                    if (otmArray.length() > 0) {
                        for (int j = 0; j < otmArray.length(); j++) {
                            JSONObject otmData = otmArray.getJSONObject(j);
                            OtmBean otmBean = new OtmBean();
                            // Every OTM key is read with getString, so one missing field fails
                            // the whole record.
                            otmBean.setRegistrationMode(otmData.getString("REG_MODE"));
                            otmBean.setBankId(otmData.getString("BANK_ID"));
                            otmBean.setBankName(otmData.getString("BANK_NAME"));
                            otmBean.setBankAccountNo(otmData.getString("BANK_AC_NO"));
                            otmBean.setBankAccountType(otmData.getString("BANK_AC_TYPE"));
                            otmBean.setBankMicr(otmData.getString("BANK_MICR"));
                            otmBean.setBankIfsc(otmData.getString("BANK_IFSC"));
                            otmBean.setMaxAmount(otmData.getString("MAX_AMT"));
                            otmBean.setPerpetualFlag(otmData.getString("PREP_FLAG"));
                            otmBean.setStartDate(otmData.getString("ST_DATE"));
                            otmBean.setEndDate(otmData.getString("EN_DATE"));
                            otmBean.setMmrn(otmData.getString("MMRN"));
                            otmBean.setRegistrationStatus(otmData.getString("REG_STATUS"));
                            otmBean.setAggregatorStatus(otmData.getString("AGGR_STATUS"));
                            otmBean.setPrn(otmData.getString("PRN"));
                            otmBean.setStatus(otmData.getString("ACT_STATUS"));
                            otmList.add(otmBean);
                        }
                    }
                }

                // Nominee List
                if (data.has("NOMINEELIST")) {
                    JSONArray jsonNominee = data.getJSONArray("NOMINEELIST");
                    nomineeList = new ArrayList<>();
                    if (jsonNominee.length() > 0) {
                        for (int j = 0; j < jsonNominee.length(); j++) {
                            JSONObject nomineeData = jsonNominee.getJSONObject(j);
                            NomineeBean nomineeBean = new NomineeBean();
                            nomineeBean.setNomineeName(nomineeData.getString("NOM1_NAME"));
                            nomineeBean.setNomineeRelation(nomineeData.getString("NOM1_REL"));
                            nomineeBean.setNomineePercentage(nomineeData.getString("NOM1_PERC"));
                            nomineeList.add(nomineeBean);
                        }
                    }
                }
            } else {
                // Fallback for any registrar other than NSE or MFU, null included: missing bank
                // account or PAN become "", CODE is required, and the account is marked active
                // with no flag read.
                setBankAccount(data.optString("BANK_AC_NO", ""));
                setPan(data.optString("INV_PAN", ""));
                iin = data.getString("CODE");
                isIinActive = true;
            }

            iinTag = data.optString("IIN_TAG", "");
            codeTag = data.optString("CODE_TAG", "");
            canTag = data.optString("CAN_TAG");
        } catch (JSONException e) {
            // The exception is rethrown unchanged, so the caller sees the same JSONException and
            // the partly filled object is discarded.
            throw e;
        }
        // Every constructed instance starts with the flag false.
        isExpanded = false;
    }

    public Long getInvestorId() {
        return investorId;
    }

    public void setInvestorId(Long investorId) {
        this.investorId = investorId;
    }

    public String getInvestorName() {
        return investorName;
    }

    public void setInvestorName(String investorName) {
        this.investorName = investorName;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public boolean isIinActive() {
        return isIinActive;
    }

    public void setIinActive(boolean iinActive) {
        isIinActive = iinActive;
    }

    /**
     * Declared after the constructor, but field order does not matter here: the constructor's
     * final assignment and the default both leave it false.
     */
    private boolean isExpanded;

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getHolding() {
        return holding;
    }

    public void setHolding(String holding) {
        this.holding = holding;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getTaxStatus() {
        return taxStatus;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
    }

    public String getNominee() {
        return nominee;
    }

    public void setNominee(String nominee) {
        this.nominee = nominee;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBranchCity() {
        return branchCity;
    }

    public void setBranchCity(String branchCity) {
        this.branchCity = branchCity;
    }

    public String getIinTag() {
        return iinTag;
    }

    public void setIinTag(String iinTag) {
        this.iinTag = iinTag;
    }

    public String getCodeTag() {
        return codeTag;
    }

    public void setCodeTag(String codeTag) {
        this.codeTag = codeTag;
    }

    public String getCanTag() {
        return canTag;
    }

    public void setCanTag(String canTag) {
        this.canTag = canTag;
    }

    public List<BankBean> getBankList() {
        return bankList;
    }

    public void setBankList(List<BankBean> bankList) {
        this.bankList = bankList;
    }

    public List<HolderBean> getHolderList() {
        return holderList;
    }

    public void setHolderList(List<HolderBean> holderList) {
        this.holderList = holderList;
    }

    public List<OtmBean> getOtmList() {
        return otmList;
    }

    public void setOtmList(List<OtmBean> otmList) {
        this.otmList = otmList;
    }

    public List<NomineeBean> getNomineeList() {
        return nomineeList;
    }

    public void setNomineeList(List<NomineeBean> nomineeList) {
        this.nomineeList = nomineeList;
    }

    /**
     * Call after construction: it overwrites holding, pan, taxStatus, bankAccount, branchCity and
     * nominee, including values the constructor read from JSON. For a map that returns null on a
     * missing key, those fields become null.
     */
    public void setAdditionalData(Map<String, String> additionalData) {
        holding = additionalData.get("HOLD_NATURE_DESC");
        pan = additionalData.get("FH_PAN_NO");
        taxStatus = additionalData.get("TAX_STATUS_DESC");
        // String concatenation turns an absent entry into the text "null": BANK_NAME "ABC" with
        // AC_NO "123" gives "ABC - 123", and with AC_NO missing it gives "ABC - null".
        bankAccount = additionalData.get("BANK_NAME") + " - " + additionalData.get(
                "AC_NO");
        branchCity = additionalData.get("BRANCH_CITY");
        // The nominee count is taken from the highest key present, checked NOM3, then NOM2, then
        // NOM1. containsKey counts a key even when its value is empty, so a map holding NOM1_NAME
        // and NOM2_NAME gives "2 (Multiple)", and one with only NOM1_NAME gives that name.
        if (additionalData.containsKey("NOM3_NAME")) {
            nominee = "3 (Multiple)";
        } else if (additionalData.containsKey("NOM2_NAME")) {
            nominee = "2 (Multiple)";
        } else {
            nominee = additionalData.get("NOM1_NAME");
        }
    }
}
