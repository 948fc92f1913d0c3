/*
 * Holds build-wide static switches that choose between common and custom app behaviour, the name
 * of the session preference file, and dashboard feature toggles, several of which depend on the
 * fixed UI version.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

public class Config {
	public static boolean IS_COMMON; // Common Application with Common UI
	public static boolean IS_ADMIN; // Common Application with Admin UI
	public static boolean IS_CUSTOM_WITH_COMMON_UI = true; // Custom Application with Common UI
	public static String SESSION_PREFERENCE_NAME = "honeymoneydhani_session_pref";
	public static int NO_OF_TUTORIAL_PAGES = 4;
	public static int MY_INVESTMENT_SECTION_COUNT = 4;
	public static String CUSTOM_ARN = "3350";


	/**
	 * When IS_COMMON is set, the ARN is read from the app session store and is empty if it was
	 * never saved; otherwise the fixed CUSTOM_ARN is returned.
	 */
	public static String getArn(Context ctx) {
		if (IS_COMMON) {
			return SessionUtil.getValueForKey(ctx, "arn");
		}
		return CUSTOM_ARN;
	}

	/**
	 * Always returns v2, so every toggle below that tests for oldV1 takes its v2 branch.
	 */
	public static UIVersion getUIVersion() {
		return UIVersion.v2;
	}

	public static boolean isCalculatorsShownOnDashboard() {
		return true;
	}

	public static boolean isDownloadPortfolioShownOnDashboard() {
		if (getUIVersion() == UIVersion.oldV1) {
			return false;
		}
		return false;
	}

	public static boolean isGatewayEnabled() {
		return true;
	}

	public static boolean isXirrShownOnDashboard() {
		if (getUIVersion() == UIVersion.oldV1) {
			return true;
		}
		return false;
	}

	public static boolean isViewTransactionShownOnDashboard() {
		if (getUIVersion() == UIVersion.oldV1) {
			return true;
		}
		return false;
	}

	public static boolean isConsolidatedPortfolioShown() {
		return true;
	}

	public static boolean isOnlyMFShownInMyInvestment() {
		if (getUIVersion() == UIVersion.oldV1) {
			return true;
		}
		return false;
	}
}
