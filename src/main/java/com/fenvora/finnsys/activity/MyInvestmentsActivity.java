package com.fenvora.finnsys.activity;

/**
 * The holdings host the oldV1 UI starts: the same screen as MyInvestmentsActivityV2 (the page
 * picks its row layout from Config).
 */
public class MyInvestmentsActivity extends MyInvestmentsActivityV2 {
}
