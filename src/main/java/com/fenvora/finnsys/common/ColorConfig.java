/*
 * Mutable static colour resource ids, not colour values. Each must be resolved through a Context
 * before use.
 */
package com.fenvora.finnsys.common;

import com.fenvora.finnsys.R;

public class ColorConfig {
    public static int PRIMARY_COLOR = R.color.colorPrimary;
    public static int DASHBOARD_APP_BAR_BG_COLOR = R.color.dashboardAppBarBg;
    public static int HOME_APP_BAR_BG_COLOR = R.color.colorPrimary;
}
