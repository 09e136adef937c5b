/*
 * Wraps the Facebook SDK session for one host activity. create() builds a UiLifecycleHelper bound
 * to mCallback and a LoginButton created in code, and the host must forward onResume, onPause,
 * onDestroy, onActivityResult and onSaveInstanceState to the matching methods. login() and
 * logout() record the pending request in mCurrStatus and either answer at once or click the
 * button. mCallback then reports an opened session to the host, which must implement
 * FacebookAccountCallBack, and resets the status.
 */
package com.norlavex.lib.extern.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

public class FaceBookHelper {

    public enum RESULT_CODE
    {
        RESULT_SUCCEED,
        RESULT_CANCEL,
        RESULT_FAILURE
    }

    /**
     * In the shown code only RESULT_SUCCEED is ever sent, and userID is the string "null" when no
     * user has been fetched.
     */
    public interface FacebookAccountCallBack {
        void facebookLoginCallback(RESULT_CODE resCode, String token, String userID);
    }


    private static final String mLogTagStr = "facebook";

    private UiLifecycleHelper mUiHelper;
    private Activity mActivity;
    private GraphUser mUser;
    private LoginButton mLoginBtn;
    private enum STATUS_CODE
    {
        STATUS_NONE,
        STATUS_LOGIN,
        STATUS_LOGOUT,
        STATUS_REVOKE
    }

    /**
     * Records which request is pending, so session changes that login() or logout() did not start
     * are ignored.
     */
    private STATUS_CODE mCurrStatus = STATUS_CODE.STATUS_NONE;
    private Session.StatusCallback mCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            // An opened session is reported only while a login is pending. The user id comes from
            // mUser, which is set by the LoginButton's user-info callback and may not have arrived
            // yet, in which case "null" is sent.
            if(sessionState.isOpened()){
                Log.d(mLogTagStr, "StatusCallback login");

                if (mCurrStatus == STATUS_CODE.STATUS_LOGIN) {
                    String userIDStr = "null";
                    if(mUser != null){
                        userIDStr = mUser.getId();
                    }

                    String tokenStr = session.getAccessToken();
                    // The cast throws ClassCastException if the host activity does not implement
                    // FacebookAccountCallBack.
                    FacebookAccountCallBack tempCallBack = (FacebookAccountCallBack)mActivity;
                    tempCallBack.facebookLoginCallback(RESULT_CODE.RESULT_SUCCEED, tokenStr, userIDStr);
                    Log.d(mLogTagStr, "StatusCallback login with token");

                    mCurrStatus = STATUS_CODE.STATUS_NONE;
                }
            }else {
                Log.d(mLogTagStr, "StatusCallback logout");

                if (mCurrStatus == STATUS_CODE.STATUS_LOGOUT) {
                    mCurrStatus = STATUS_CODE.STATUS_NONE;
                }
            }
        }
    };

    /**
     * The saved state goes to the helper's onCreate so that it can restore the session; the
     * LoginButton must exist before login() or logout() does anything.
     */
    private void init(Activity context, Bundle savedInstanceState){
        mActivity = context;

        mUiHelper = new UiLifecycleHelper(context, mCallback);
        mUiHelper.onCreate(savedInstanceState);

        mLoginBtn = new LoginButton(mActivity);
        // These read permissions are requested when the button's click starts a login.
        mLoginBtn.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends"));
        mLoginBtn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                Log.d(mLogTagStr, "onUserInfoFetched" + user);
                mUser =  user;
            }
        });
    }

    public static FaceBookHelper create(Activity context, Bundle savedInstanceState){
        FaceBookHelper tempFBHPtr = new FaceBookHelper();
        tempFBHPtr.init(context, savedInstanceState);
        return  tempFBHPtr;
    }

    public void onResume(){
        mUiHelper.onResume();
    }
    public void onPause(){
        mUiHelper.onPause();
    }
    public void onDestroy(){
        mUiHelper.onDestroy();
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }
    public void onSaveInstanceState(Bundle outState){
        mUiHelper.onSaveInstanceState(outState);
    }

    /**
     * If a session is already open, the host is called at once with the token and user id "null",
     * and the status is reset. Otherwise clicking the LoginButton starts the SDK login, and the
     * result arrives later through mCallback.
     */
    public void login(){
        if(mLoginBtn != null){
            mCurrStatus = STATUS_CODE.STATUS_LOGIN;

            Session activitySession = Session.getActiveSession();
            if(activitySession != null){
                if(activitySession.isOpened()){
                    //直接获取Token
                    String tokenStr = activitySession.getAccessToken();
                    FacebookAccountCallBack tempCallBack = (FacebookAccountCallBack)mActivity;
                    tempCallBack.facebookLoginCallback(RESULT_CODE.RESULT_SUCCEED, tokenStr,  "null");
                    Log.d(mLogTagStr, "login with token");

                    mCurrStatus = STATUS_CODE.STATUS_NONE;
                }else{
                    //首次登录
                    mLoginBtn.performClick();
                }
            }else{
                //首次登录
                mLoginBtn.performClick();
            }
        }
    }

    /**
     * Clicks the button only when a session is open, which starts the button's logout handling.
     * With no open session, mCurrStatus stays STATUS_LOGOUT until a closed-state callback resets
     * it.
     */
    public void logout(){
        if(mLoginBtn != null){
            mCurrStatus = STATUS_CODE.STATUS_LOGOUT;

            Session activitySession = Session.getActiveSession();
            if(activitySession != null){
                if (activitySession.isOpened()) {
                    mLoginBtn.performClick();
                }
            }
        }
    }

}
