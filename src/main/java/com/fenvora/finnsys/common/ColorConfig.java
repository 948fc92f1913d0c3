package com.fenvora.finnsys.common;

public class ColorConfig {
    public static int PRIMARY_COLOR = 2131034200;
    public static int DASHBOARD_APP_BAR_BG_COLOR = 2131034939;
    public static int HOME_APP_BAR_BG_COLOR = 2131034200;
}
