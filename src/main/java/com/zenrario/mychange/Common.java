/*
 * Holds compile-time constants shared by the app: the two mode switches, the names of the
 * JavaScript functions for login and logout, the log tag, the web cache directory name, and the
 * server and game page addresses.
 */
package com.zenrario.mychange;

/**
 * Common constant values
 *
 */
public class Common {
    public final static boolean NOSDK_MODEL = false;//是否是单机版
    public final static boolean DEBUG_MODEL = true;    //是否打包测试包


    /**
     * SDKProxy passes this name to its SDKParams, so the login script it builds targets this
     * function.
     */
    public final static String LOGIN_JAVASCRIPT = "HotGame_Android_Login"; //登录脚本函数
    public final static String LOGOUT_JAVASCRIPT = "HotGame_Android_Logout"; //登出脚本函数

    /**
     * Every log call in SDKProxy uses this tag, so filtering on it shows the whole login and
     * payment trace.
     */
    public final static String TAG = "hotgame_log";

    public final static String APP_CACHE_DIRNAME = "/webcache"; //webview cache


    public final static String LoginVerify_URL = "https://sg-tc-web.example/gameapi/kd/newsdk/router/h/LOGIN_APP_KEY/m/login/s/410/p/41/f/login/"; //登陆校验接口
    /**
     * SDKProxy.MyCardPay posts a form-encoded order here and expects a JSON reply holding
     * msg.AuthCode.
     */
    public final static String MyCard_URL = "https://sg-tc-web.example/gameapi/kd/newsdk/router/h/MYCARD_APP_KEY/m/pay/s/525/p/41/f/queryAuthCode/"; //MyCard授权码
    public final static String FBLoginVerify_URL = "https://sg-tc-web.example/gameapi/kd/newsdk/router/h/FB_LOGIN_APP_KEY/m/login/s/515/p/41/f/login/"; //登陆校验接口
    public final static String GooglePay_URL = "https://ssss-tc-as.example/gameapi/kd/newsdk/router/h/PAY_APP_KEY/m/pay/s/410/p/40/f/pay/"; //支付接口

    public final static String GAMEURL = "https://ssss-tc-cdn.example/ssss_tc2/quick/index_haiwai.html?sdktype=410"; //GOOGLE游戏地址
    public final static String GAMEURLTWO = "https://sg-tc-cdn.example/relc_lc2/index_all.html?sdktype=515";//FACEBOOK游戏地址
    public final static String GAMEURL_NOSDK = "https://sg-tc-cdn.example/relc_lc2/index_all.html?sdktype=2";

}
