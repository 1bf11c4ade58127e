/*
 * Defines the integer codes that tell network and UI messages apart, plus three small holders that
 * bundle a request's fields with an Android Messenger. Code that builds or handles these messages
 * switches on these constants, so each value has to stay distinct.
 */
package com.dorrivel.dorrivel.sys;

import android.os.Messenger;

public class DorrivelMessageId {
    /* Net */
    public static final int DORRIVEL_NET_CONNECT = 0;
    /**
     * Network events take the codes 0 to 3.
     */
    public static final int DORRIVEL_NET_CLOSE = 1;
    public static final int DORRIVEL_NET_RECEIVE = 2;
    public static final int DORRIVEL_NET_SEND = 3;

    /* UI */
    public static final int DORRIVEL_SET_USER_INFOR_RSP = 4;
    /**
     * UI and control codes continue from 4; any new code must differ from every value already in
     * this class.
     */
    public static final int DORRIVEL_USER_INFO_SET_RESULT = 5;
    public static final int DORRIVEL_ENTERPRISE_REFRESH = 6;
    public static final int DORRIVEL_LOGIN_REQ = 7;
    public static final int DORRIVEL_COMMENT_REFRESH = 8;
    public static final int DORRIVEL_REGISTER_CLIENT = 9;
    public static final int DORRIVEL_UNREGISTER_CLIENT = 10;
    public static final int DORRIVEL_EXIT = 11;
    public static final int DORRIVEL_NET_SEND_RESULT = 12;
    public static final int DORRIVEL_WAIT_RSP_TIMEOUT = 13; // 指令超时
    public static final int DORRIVEL_HEARTBEAT_TIMER_OUT = 15;
    public static final int DORRIVEL_SEND_RESULT = 16;
    public static final int DORRIVEL_REGISTER_REQ = 17;
    public static final int DORRIVEL_LOGOUT_REQ = 18;
    public static final int DORRIVEL_SYSTEM_MESSAGE_REFRESH = 19;
    public static final int DORRIVEL_LOGIN_RESULT = 20;
    public static final int DORRIVEL_SQUARE_GET_ENTERPRISE_FINISH = 21;
    public static final int DORRIVEL_CLOSE_NET = 22;
    public static final int DORRIVEL_FORGET_PASSWORD_REQ = 23;
    public static final int DORRIVEL_GET_SUBSCRIBED_ENTERPRISE_LIST_REQ = 24;
    public static final int DORRIVEL_START_HEARTBEAT = 25;
    public static final int DORRIVEL_START_OFFLINE_MODE = 26;
    public static final int DORRIVEL_OFFLINE_RELOGIN = 27;
    public static final int DORRIVEL_REFRESH_PICTURE_WALL = 28;
    public static final int DORRIVEL_UPLOAD_IMAGE_RESULT = 29;
    public static final int DORRIVEL_HIDE_COMPANY_COUNT_LAYOUT = 30;
    /**
     * Carries login credentials and a Messenger, which is a handle that sends Messages to the
     * Handler it wraps. The constructor stores each argument as given.
     */
    public static class DorrivelLogin {
        public String mAccount;
        public String mPW;
        public Messenger mMessenger;

        public DorrivelLogin(String account, String PW, Messenger messenger) {
            mAccount = account;
            mPW = PW;
            mMessenger = messenger;
        }
    }
    
    /**
     * Has the same shape as DorrivelLogin, holding the account and password for registration along
     * with a Messenger.
     */
    public static class DorrivelRegister {
        public String mAccount;
        public String mPW;
        public Messenger mMessenger;

        public DorrivelRegister(String account, String pw, Messenger messenger) {
            mAccount = account;
            mPW = pw;
            mMessenger = messenger;
        }
    }

    /**
     * Holds only a mobile number and a Messenger for the forgotten-password request.
     */
    public static class DorrivelForgetPasswordReq {
        public String mMobileNo;
        public Messenger mMessenger;

        public DorrivelForgetPasswordReq(String mobileNo, Messenger messenger) {
            mMobileNo = mobileNo;
            mMessenger = messenger;
        }
    }
}
