/*
 * Holds the root addresses and relative path pieces the app joins to reach its back-end services.
 * Every member is a compile-time string except getBaseUrl, which builds a per-company root at run
 * time from a stored session value. A root either ends with a slash or ends at a port. The pieces
 * are shaped to match: bare names follow a root that ends in a slash, and pieces starting with a
 * slash follow a root that does not. Pairing a piece with the wrong kind of root gives a doubled
 * or missing slash.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

/**
 * Final and made only of static members, so callers use it purely as a namespace of constants.
 */
public final class URLConstants {


    /**
     * Ends with a slash, so WRAPPER_URL becomes this root followed directly by "wrapper/", with no
     * doubled separator.
     */
    public static final String FINNSYS_PARENT_URL = "https://www.vendor-site.example/";

    public static final String WRAPPER_URL = FINNSYS_PARENT_URL + "wrapper/";

    public static final String FINNSYS_NAV = "finnsysnav.asp";

    public static final String LOGIN_URL = "master.login.asp";

    /**
     * Bare names and script names from here on are relative and carry no leading slash, so they
     * rely on a root that ends in one.
     */
    public static final String APP_VERSIONS = "app.versions.php";
    /**
     * Unlike its neighbours, this starts with a slash, so it joins cleanly only onto a root
     * without a trailing one.
     */
    public static final String EXPORT_TO_PDF = "/finnsys/app/api.pdf.php";
    public static final String NEWS_AND_ARTICLES = "newsandarticles";
    public static final String CHECK_IMPS_ALLOWED = "checkImpsAllowed";
    public static final String GET_REDEEM_BANK_DETAILS = "getRedeemBankDetails";
    public static final String SEND_TRANSACTION_OTP = "sendTransactionOtp";
    public static final String REDEEM_SUBMIT = "redeemSubmit";
    public static final String API_MASTER = "api.master.php";
    public static final String SERVICE_URL = "master.service.asp";
    public static final String SAVE_BSE_CODE = "savebsecode";
    public static final String SET_GOAL = "setgoal";
    public static final String GET_GOAL = "getgoal";
    public static final String INV_FOLIO_MASTER = "invfoliomaster";
    public static final String MY_PURSE_FOLIO_MASTER = "mypursefoliomaster";


    public static final String SCHEME_MASTER = "master.scheme.php";

    //Old BSE Url
    public static final String BSE_LIVE_URL = "https://www.bsestarmf.in/";
    public static final String BSE_DEMO_URL = "http://bsestarmfdemo.bseindia.com/";
    public static final boolean IS_BSE_LIVE = true;
    /**
     * Resolves at compile time to the live root, so anything built from it targets the live host.
     */
    public static final String BSE_OLD_BASE_URL = BSE_LIVE_URL;
    /**
     * Holds the same path as STAR_MF_WEB_SERVICE, so either name reaches the same endpoint.
     */
    public static final String MF_UPLOAD_SERVICE = "StarMFWebService/StarMFWebService.svc/Secure";
    public static final String MF_UPLOAD_SERVICE_ACTION = "2016/01/IStarMFWebService/";
    public static final String MF_ORDER = "MFOrderEntry/MFOrder.svc/Secure";
    public static final String MF_ORDER_2FA = "BSEMFWEBAPI/api/_2FA_AuthenticationController/_2FA_Authentication/w";
    public static final String STAR_MF_WEB_SERVICE = "StarMFWebService/StarMFWebService.svc/Secure";

    //Finntech base Url
    public static final String FINTECH_BASE_URL = "https://api.service-host.example:81";
    /**
     * Each module prefix starts and ends with a slash because the host root ends at a port. For
     * example, KYC_BASE_URL is the host root plus "/kyc/v1/", ready for a bare piece such as
     * "status".
     */
    public static final String KYC_URL_PREFIX = "/kyc/v1/";
    public static final String BSE_URL_PREFIX = "/bse/v2/";
    public static final String MFU_URL_PREFIX = "/mfu/v1/";
    public static final String NSE_URL_PREFIX = "/nse/v1/";
    public static final String ICICI_URL_PREFIX = "/icici/v1/";
    public static final String KYC_BASE_URL = FINTECH_BASE_URL + KYC_URL_PREFIX;
    public static final String BSE_BASE_URL = FINTECH_BASE_URL + BSE_URL_PREFIX;
    public static final String MFU_BASE_URL = FINTECH_BASE_URL + MFU_URL_PREFIX;
    public static final String NSE_BASE_URL = FINTECH_BASE_URL + NSE_URL_PREFIX;
    public static final String ICICI_BASE_URL = FINTECH_BASE_URL + ICICI_URL_PREFIX;
    /**
     * The leading slash means this belongs after a root with no trailing slash, such as the host
     * root itself rather than a module base.
     */
    public static final String DOCUMENT_UPLOAD = "/api/files/upload";

    //Sub KYC module
    public static final String CHANNEL_LOGIN = "channels/login";
    public static final String ONBOARDING_LOGIN = "onboardings/login";
    public static final String KYC_CAPTCHA = "organs/captchax/captchas";
    public static final String KYC_STATUS = "status";
    public static final String CONTRACT = "onboardings/contract";
    public static final String EXECUTE = "onboardings/execute";
    public static final String UPDATE_FORM = "onboardings/updateForm";

    //Sub BSE module
    public static final String CREATE_BSE_ACCOUNT = "account";
    /**
     * A separate upload host with no trailing slash, so any path appended to it needs its own
     * leading slash.
     */
    public static final String SIGNZY_DOCUMENT_UPLOAD_BASE_URL = "https://persist.signzy.tech";
    public static final String GENERATE_BSE_CLIENT_CODE = "generatebseclientcode";
    public static final String BSE_COUNTRY = "bse.country.asp";
    public static final String BSE_STATE = "bse.state.asp";
    public static final String GET_INVESTOR_DETAILS = "getinvestordetails";
    public static final String BSE_TAX = "bse.tax.asp";
    public static final String BSE_BANK_ACCOUNT_TYPE = "bse.actype.asp";
    public static final String BSE_HOLDING_NATURE = "bse.holding.asp";
    public static final String BSE_OCCUPATION = "bse.occupation.asp";

    //Sub MFU module
    public static final String MFU_CAN_PROOF_UPLOAD = "cans/{can}/proof";
    public static final String MFU_CAN_STATUS = "cans/{can}/status";
    public static final String MFU_MANDATES = "mandates";
    public static final String MFU_MANDATE_STATUS = "mandates/{can}/{mmrn}/status";
    public static final String MFU_PURCHASE = "transactions/purchase";
    public static final String MFU_ORDER_STATUS = "transactions/orderStatus";
    public static final String MFU_SIP = "transactions/sip";
    public static final String MFU_REDEEM = "transactions/redeem";
    public static final String MFU_SWITCH = "transactions/switch";

    //NSE
    public static final String CREATE_NSE_ACCOUNT = "/nse/v1/account";
    public static final String SAVE_NSE_IIN = "savenseiin";

    public static final String CALL_API = "callApi";

    //Old FINnSYS API
    public static final String UPDATE_INVESTOR = "updateinvestor";
    public static final String MY_INVESTMENTS = "myinvestments";
    public static final String SOA = "soa";
    public static final String PROFIT_AND_LOSS = "pandl";
    public static final String SWP_STP = "swpstp";
    public static final String PORTFOLIO = "portfolio";
    public static final String GET_TRANSACTIONS = "gettxns";
    public static final String RECOMMENDED_FUNDS = "fundrecom";
    public static final String REFER_CLIENT = "referclient";
    public static final String XIRR = "xirr";
    public static final String HOME = "home";
    public static final String RISK_RATING = "riskrating";
    public static final String FAMILY = "family";
    public static final String GOAL_MAPPING = "goalmapping";
    public static final String ADD_CART_LUMPSUM = "addcartlumpsum";
    public static final String ADD_CART_SIP = "addcartsip";
    public static final String ADD_CART_SWITCH = "addcartswitch";
    public static final String ADD_CART_REDEMPTION = "addcartredemption";
    public static final String STP_REPORT = "stpreport";
    public static final String SIP_STP = "sipstp";
    public static final String DELETE_CART = "deletecart";
    public static final String GET_CART = "getcart";
    public static final String DELETE_GOAL = "deletegoal";
    public static final String CHANGE_RISK_PROFILE = "riskprofiling.change";
    public static final String RISK_PROFILING_BASIC = "riskprofiling.basic";
    public static final String RISK_PROFILING_DETAILED = "riskprofiling.detail";
    public static final String NOTIFICATIONS = "notiflist";
    public static final String GET_TXN_GW = "gettxngw";
    /**
     * Carries a ".php" script name, unlike the bare action names around it.
     */
    public static final String GET_ARN_INFO = "getArnInfo.php";
    public static final String MY_GOALS = "mygoals";
    public static final String MSG_TO_CLIENT = "msgtoclient";
    public static final String MAIL_TO_ADMIN = "mailtoadmin";
    public static final String GOAL_INVESTMENTS = "goalinvestments";

    //IP API
    public static final String IP_API_BASE_URL = "https://ipapi.co";
    public static final String IP_API_JSON = "/json";


    /**
     * Reads COMPANY_WEBSITE from the session and appends the app path. A stored value that already
     * ends in a slash would produce a doubled slash before "finnsys".
     */
    public static String getBaseUrl(Context context) {
        return SessionUtil.getValueForKey(context, "COMPANY_WEBSITE") + "/finnsys/app/";
    }
}
