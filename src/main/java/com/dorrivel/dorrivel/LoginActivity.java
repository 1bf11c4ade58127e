/*
 * Login screen: loginClick checks the account and password, shows a waiting popup and sends a
 * login request to the service with mActivityMessenger, and the reply comes back to mHandler. On
 * success the tokens go to DorrivelService, the account, password and checkbox states go to
 * DorrivelProfile, and the subscribed list request and the heartbeat are sent. If the request
 * cannot be sent, a user whose saved account and password match may go on in offline mode. Every
 * response, send result or login result path dismisses the waiting popup, and the two checkboxes
 * are kept consistent by their listeners.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSLoginRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

// Login Screen activity
public class LoginActivity extends DorrivelRegLoginActivityBase {

    private static final String TAG = "LoginActivity";

    private EditText mAccount;
    private EditText mPassword;

    private CheckBox mRememberPsw;
    private CheckBox mAutoLogin;

    /**
     * Holds the last validation toast made by loginClick.
     */
    private Toast mToast = null;

    private CommonHandler mHandler = new CommonHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Login response
            case DorrivelPSLoginRsp.LOGIN_RSP_AID: {
                DorrivelDebug.Log(TAG, "handleMessage LOGIN_RSP_AID");
                // The same login response message carries the parsed response, read here by the
                // base helper.
                DorrivelPSLoginRsp loginRsp = (DorrivelPSLoginRsp) getUASfromDorrivelNetMsg(msg.obj);
                // The service unlocks on its own 121 only
                DorrivelService.setLoginReqLock(false);
                // A null response skips every branch below, but the waiting popup is still
                // dismissed after the switch.
                if (loginRsp != null) {
                    DorrivelDebug.Log(TAG, "handleMessage LOGIN_RSP_AID errorId[" + loginRsp.getErrorId() + "]");
                    // Each known nonzero code has its own message; any other code, such as 5,
                    // shows the general login_fail message.
                    switch (loginRsp.getErrorId()) {
                        case 0:
                            // Save logontoken, authorizetoken, catalogversion, logonstate
                            DorrivelService.setLogonToken(getApplicationContext(), loginRsp.getLogonToken());
                            // The tokens and catalog version are stored before the state becomes
                            // STATE_PRELOGIN and before the follow-up requests below go out.
                            DorrivelService.setAuthorizeToken(loginRsp.getAuthorizeToken());
                            DorrivelService.setCatalogVersion(loginRsp.getCatalogVersion());
                            DorrivelService.setState(DorrivelService.STATE_PRELOGIN);

                            // Another account: clear the old account's data
                            DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
                            // Compared with the saved account before it is overwritten below; on a
                            // first login the saved value is "", so any typed account differs and
                            // the old data is cleared too.
                            String account = mAccount.getText().toString();
                            if (!account.equals(profile.getString("account", ""))) {
                                DorrivelActivityCommon.clearUserInfo(getApplicationContext());
                            }
                            // psw is kept for auto and offline relogin; remember_psw only fills the field
                            profile.setString("account", account);
                            // The password is saved even when remember_psw is unchecked, because
                            // offline relogin compares against it.
                            profile.setString("psw", mPassword.getText().toString());
                            profile.setBoolean("remember_psw", mRememberPsw.isChecked());
                            profile.setBoolean("isAutoLogin", mAutoLogin.isChecked());

                            // The service enters the main tab on 221 or 230
                            sendMsgToService(DorrivelMessageId.DORRIVEL_GET_SUBSCRIBED_ENTERPRISE_LIST_REQ, profile.getInt("subscribed_enterprise_version", 0));
                            // Start heartbeat
                            sendMsgToService(DorrivelMessageId.DORRIVEL_START_HEARTBEAT, loginRsp.getHeartbeatTime());
                            break;
                        case 1:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_login_failed),
                                Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_login_waiting),
                                Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_unsupport),
                                Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_logined_user),
                                Toast.LENGTH_SHORT).show();
                            break;
                        case -6:
                            Toast.makeText(getApplicationContext(), getString(R.string.account_or_password_err),
                                Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), getString(R.string.login_fail),
                                Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                // Runs for every login response, successful, failed or unreadable.
                dismissWaitingPopupWindow();
            }
                break;
            // Send result
            case DorrivelMessageId.DORRIVEL_SEND_RESULT: {
                DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_SEND_RESULT");
                // Dismissed before the result is checked, so the popup closes whatever the result
                // is.
                dismissWaitingPopupWindow();
                DorrivelNetSendResult netSendResult = (DorrivelNetSendResult) msg.obj;
                // A timeout only shows a message; every other error except ERROR_NONE goes on to
                // the offline check.
                if (DorrivelNetResult.RESULT.ERROR_TIMEOUT == netSendResult.mResult) {
                    Toast.makeText(getApplicationContext(), getString(R.string.login_timeout), Toast.LENGTH_SHORT).show();
                } else if (DorrivelNetResult.RESULT.ERROR_NONE != netSendResult.mResult) {
                    DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
                    // An empty saved account means no one has logged in here, so offline mode is
                    // not offered.
                    String account = profile.getString("account", "");
                    // No net: the saved account may enter offline mode
                    if (DorrivelActivityCommon.isSupportOfflineMode() && !account.equals("")
                            && account.equals(mAccount.getText().toString())) {
                        // The typed password must equal the saved one exactly; for example saved
                        // "abc" and typed "abd" shows offline_password_error and stays on this
                        // screen.
                        if (profile.getString("psw", "").equals(mPassword.getText().toString())) {
                            sendMsgToService(DorrivelMessageId.DORRIVEL_START_OFFLINE_MODE, null);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.offline_password_error),
                                Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.net_connect_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }
                break;
            // Login failed (net exception before the response)
            case DorrivelMessageId.DORRIVEL_LOGIN_RESULT:
                DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_LOGIN_RESULT");
                // Only the popup is handled here; any message for this case is left to the
                // service.
                dismissWaitingPopupWindow();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, mHandler);
        setContentView(R.layout.login);

        mAccount = ((EditText) findViewById(R.id.account));
        mAccount.addTextChangedListener(new WITextWatcher(mAccount, getMaxAccountLen()));
        mPassword = ((EditText) findViewById(R.id.password));
        mPassword.addTextChangedListener(new WITextWatcher(mPassword, getMaxPassWordLen()));

        mRememberPsw = ((CheckBox) findViewById(R.id.rempsw));
        mAutoLogin = ((CheckBox) findViewById(R.id.autologin));

        // Saved account, and the password if remembered
        DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
        // Both checkboxes default to checked when nothing has been saved yet, so a first launch
        // fills and auto logs in after one login.
        boolean rememberPsw = profile.getBoolean("remember_psw", true);
        mAccount.setText(profile.getString("account", ""));
        // The saved password fills the field only when it was remembered; the account is filled in
        // any case.
        if (rememberPsw) {
            mPassword.setText(profile.getString("psw", ""));
        }
        mRememberPsw.setChecked(rememberPsw);
        mAutoLogin.setChecked(profile.getBoolean("isAutoLogin", true));

        // Auto login needs the password remembered (as SettingAppActivity)
        mAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking auto login also checks remember password; setChecked on the other box
                // runs its listener, whose condition is then false, so the two never loop.
                if (isChecked) {
                    mRememberPsw.setChecked(true);
                }
            }
        });
        mRememberPsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking remember password also unchecks auto login, so auto login is never on
                // without a remembered password.
                if (!isChecked) {
                    mAutoLogin.setChecked(false);
                }
            }
        });

        findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetPasswordActivity.showActivity(LoginActivity.this);
            }
        });

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.showActivity(LoginActivity.this);
            }
        });

        // Must run before loginClick can show the popup.
        initWaitingPopupWindow();
    }

    // Process Login
    public void loginClick(View v) {
        // The checks below run in order and stop at the first failure: account format, then an
        // empty password, then the password format.
        String account = mAccount.getText().toString();
        String psw = mPassword.getText().toString();

        if (!isValidAccount(account)) {
            mToast = Toast.makeText(this, R.string.invalid_account, DEFAULT_TOAST_DELAY);
            mToast.show();
        } else if (psw.length() == 0) {
            mToast = Toast.makeText(this, R.string.no_password, DEFAULT_TOAST_DELAY);
            mToast.show();
        } else if (!DorrivelActivityCommon.isValidPassWord(psw)) {
            mToast = Toast.makeText(this, R.string.invalid_password, DEFAULT_TOAST_DELAY);
            mToast.show();
        } else {
            // The popup stays until mHandler dismisses it in one of its three cases.
            showWaitingPopupWindow(v);
            // Request login, the response comes back to this activity
            DorrivelMessageId.DorrivelLogin loginMsg = new DorrivelMessageId.DorrivelLogin(
                    account, psw, mActivityMessenger);
            // The login message carries mActivityMessenger, so the response is handled by mHandler
            // above.
            sendMsgToService(DorrivelMessageId.DORRIVEL_LOGIN_REQ, loginMsg);
        }
    }

    /**
     * Plain start from any context, with no extras or flags.
     */
    public static void showActivity(Context from) {
        Intent it = new Intent(from, LoginActivity.class);
        from.startActivity(it);
    }

    @Override
    public boolean isRestore() {
        DorrivelDebug.Log(TAG,"isRestore " + this);
         // Always false for the login screen.
         return false;
    }

    @Override
    public byte getRestoreState() {
         // Always STATE_PRELOGIN, the same state a successful login sets.
         return DorrivelService.STATE_PRELOGIN;
    }

}
