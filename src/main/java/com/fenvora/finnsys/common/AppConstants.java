/*
 * Central string and int constants shared across screens. It holds validation regexes, result
 * request codes, and nested groups of storage keys, intent extra keys, fragment tags and
 * home-screen names. Callers on both sides of a hand-off must use the same constant, because only
 * the string or int value is compared at runtime.
 */
package com.fenvora.finnsys.common;

public class AppConstants {
    public final static String CONTAINED_FRAGMENT = "contained_fragment";
    /**
     * The pattern has no ^ or $ anchors, so exactness depends on the call used. With
     * String.matches the whole input must be exactly ten digits: "9876543210" passes, while
     * "+919876543210" or a nine-digit number fails.
     */
    public static final String MOBILE_PATTERN = "\\d{10}";
    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Ten characters in total: five uppercase letters, four digits, one uppercase letter.
     * "ABCDE1234F" matches, while the same value in lowercase fails, so callers must upper-case
     * the input first if they accept mixed case.
     */
    public static final String PAN_PATTERN = "^[A-Z]{5}[0-9]{4}[A-Z]{1}$";
    /**
     * Eleven characters: four uppercase letters, a literal 0 in fifth place, then six uppercase
     * letters or digits. "ABCD0123456" passes, but "ABCD1123456" fails on the fifth character.
     */
    public static final String IFSC_CODE_PATTERN = "^[A-Z]{4}0[A-Z0-9]{6}$";

    /**
     * The codes 12–18 and 100–104 never overlap, so a result handler can tell which request came
     * back. A new code must avoid every value already used here.
     */
    public static final int Request_Receive_SMS = 12;
    public static final int Request_Read_External_Storage = 13;
    public static final int Request_Write_External_Storage = 14;
    public static final int Request_Camera = 15;
    public static final int Request_Contacts = 16;
    public static final int Request_Call = 17;
    public static final int Request_Manage_External_Storage = 18;
    public static final int Action_Camera = 100;
    public static final int Action_Gallery = 101;
    public static final int Action_Crop = 102;
    public static final int Action_Contacts = 103;
    public static final int Change_User = 104;

    /**
     * Each value is the literal key under which data is stored. Renaming a constant is safe, but
     * changing its string makes earlier saved data unreachable. Mixed casings such as
     * "FROM_DEEP_LINK" and "investorId" must be kept exactly.
     */
    public class PrefKeys {
        public static final String ADVISOR_NAME = "advisor_name";
        public static final String ADVISOR_ADDRESS = "advisor_address";
        public static final String ADVISOR_WEBSITE = "advisor_website";
        public static final String ADVISOR_EMAIL = "advisor_email";
        public static final String ADVISOR_MOBILE = "advisor_mobile";
        public static final String IS_VIDEO_KYC_APPLICABLE = "is_video_kyc_applicable";
        public static final String SELECTED_INVESTOR_COLOR = "selected_investor_color";
        public static final String FROM_DEEP_LINK = "FROM_DEEP_LINK";
        public static final String USER_NAME = "username";
        public static final String MOBILE_NUMBER = "mobile";
        public static final String PAN_NUMBER = "pan";
        public static final String PASSWORD = "password";
        public static final String AUTHORIZATION_TOKEN = "authorization_token";
        public static final String FIREBASE_TOKEN = "firebase_token";
        public static final String KYC_STATUS = "kyc_stat";
        public static final String ON_BOARDING_COMPLETED = "on_boarding_completed";
        public static final String IS_ACCOUNT_ADDED = "is_account_added";
        public static final String CURRENT_SELECTED_USER = "current_selected_user";
        public static final String CURRENT_VALUE = "current_value";
        public static final String INVESTOR_ID = "investorId";
        public static final String INVESTOR_NAME = "investorName";
        public static final String INVESTOR_EMAIL = "investorEmail";
        public static final String GAMEZOP_URL = "gamezop_url";
        public static final String GAMEZOP_ENABLED = "gamezop_enabled";
        public static final String RISK_ID = "risk_id";
        public static final String RISK_NAME = "risk_name";
        public static final String XIRR = "xirr";
        public static final String CAGR = "cagr";
        public static final String ALLOW_SWITCH = "allow_switch";
        public static final String ALLOW_SELL = "allow_sell";
        public static final String ARN = "arn";
        public static final String LOGIN_MPIN = "login_mpin";
        public static final String RECOMMENDED_FUNDS = "recommended_funds";
        public static final String SIGNATURE_IMAGE = "signature_image";
        /**
         * The constant's name differs from its value. Only "merchantId" is what reads and writes
         * use.
         */
        public static final String SIGNZY_MERCHANT_ID = "merchantId";
    }

    /**
     * Extra names for passing values between screens. The sender and the receiver must use the
     * same constant, or the receiver gets its default value.
     */
    public class IntentParams {
        public static final String WEB_VIEW_URL = "web_view_url";
        public static final String WEB_VIEW_HTML = "web_view_html";
        public static final String USER_ID = "userId";
        public static final String GOAL_ID = "goal_id";
        public static final String GOAL_TYPE = "goalType";
        public static final String SHOW_GOAL_LIST = "show_goal_list";
        public static final String GOAL = "goal";
        public static final String CALCULATOR_TYPE = "calculator_type";
        public static final String SINGLE_USER_PRESENT = "single_user_present";
        public static final String IS_VIDEO_KYC_CLICKED = "isVideoKYCClicked";
        public static final String ALL_ARTICLES = "all_articles";
        public static final String CURRENT_ARTICLE = "current_article";
        public static final String ASSET_ALLOCATION = "asset_allocation";
        public static final String RECOMMENDATION_TYPE = "recommendation_type";
        public static final String IS_QUERY_SUBMITTED = "is_query_submitted";
        public static final String INVEST_IN_NFO = "invest_in_nfo";
        public static final String VIEW_REDEEMED = "view_redeemed";
        public static final String JOINT_NAMES = "joint_names";
        public static final String SCHEME_IDS = "scheme_ids";
        public static final String DOWNLOAD_LINK = "download_link";
        public static final String ACTIVITY_TITLE = "activity_title";
        public static final String ID = "id";
        public static final String IS_FORCE_UPDATE = "is_force_update";
        public static final String IS_LOGIN_FLOW = "is_login_flow";
        public static final String HOME_SELECTED_SCREEN = "home_selected_screen";
        public static final String HIDE_BACK_BUTTON = "hide_back_button";
    }

    /**
     * Tags passed to HomeActivity.setFragment by BottomMenuUtils. FRAGMENT_DASHBOARD_V2 is chosen
     * instead of FRAGMENT_DASHBOARD when Config reports UIVersion.v2.
     */
    public class Fragment {
        public static final String FRAGMENT_DASHBOARD = "fragment_dashboard";
        public static final String FRAGMENT_DASHBOARD_V2 = "fragment_dashboard_v2";
        public static final String FRAGMENT_INVEST = "fragment_invest";
        public static final String FRAGMENT_GOALS = "fragment_goals";
        public static final String FRAGMENT_ACCOUNT = "fragment_account";
        public static final String FRAGMENT_LEARN = "fragment_learn";
        public static final String FRAGMENT_RISK_PROFILE_CALCULATOR = "fragment_risk_profile_calculator";
    }

    /**
     * These values differ from the Fragment tags, for example "home_dashboard" versus
     * "fragment_dashboard", so the two sets can't be used in place of each other.
     */
    public class HomeScreens {
        public static final String HOME_DASHBOARD = "home_dashboard";
        public static final String HOME_INVEST = "home_invest";
        public static final String HOME_ACCOUNT = "home_account";
        public static final String HOME_GOALS = "home_goals";
        public static final String HOME_LEARN = "home_learn";
    }

}
