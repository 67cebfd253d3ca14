/*
 * Runs an OAuth 2 authorization-code login with Twitter through AppAuth, keeping all state in
 * static fields. Initialize validates and stores the activity, listener, client id, secret and
 * redirect URI, then reports through onInitResult. Login builds the authorization request and
 * launches it with a new AuthorizationService. The nested receiver activity gets the redirect and
 * exchanges the code for a token using that same static service. It reports through onLoginResult.
 * Initialize must therefore succeed before Login, and Login must run before the redirect arrives.
 */
package com.minelor.tgs.login.twitter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RedirectUriReceiverActivity;
import net.openid.appauth.ResponseTypeValues;

public class TGSTwitterLoginManager {
    private static String TAG = "TGSTwitterLogin";
    /**
     * Assigned only when Initialize receives a non-null activity; Login builds its service and
     * PendingIntents from it.
     */
    public static Activity mActivity;
    private static String clientId = "YOUR_TWITTER_CLIENT_ID";
    private static String redirectUrl = "tgs://";
    private static String clientSecret = "YOUR_TWITTER_CLIENT_SECRET";
    /**
     * Assigned before any validation, so even the null-activity failure reaches the new listener.
     */
    private static TGSTwitterLoginListener mListener;
    private static int TwitterAuth = 10087;
    /**
     * Disposed and replaced on every Login and read by the receiver activity; it stays null until
     * Login has run.
     */
    private static AuthorizationService authService;

    public static void Initialize(Activity activity, String AppId, String RedirectUrl, String AppKey, TGSTwitterLoginListener listener) {
        Log.d(TAG, "Native Initialize");
        mListener = listener;
        // Checks run in order: activity, listener, AppId, AppKey, RedirectUrl. The first failure
        // reports and returns, so earlier fields are already updated. For example, with an empty
        // AppKey, clientId holds the new AppId while clientSecret and redirectUrl keep their
        // previous values.
        if (activity == null) {
            Log.d(TAG, "Initialize: error activity is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: activity is null", "");
            return;
        } else {
            mActivity = activity;
        }

        // Here mListener is null, so ExecuteInitCallback drops this failure and no caller hears of
        // it.
        if (listener == null) {
            Log.d(TAG, "Initialize: error listener is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: listener is null", "");
            return;
        }

        if (TextUtils.isEmpty(AppId)) {
            Log.d(TAG, "Initialize: error AppId (ClientId) is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: AppId (ClientId) is empty", "");
            return;
        } else {
            clientId = AppId;
        }
        if (TextUtils.isEmpty(AppKey)) {
            Log.d(TAG, "Initialize: error AppKey (clientSecret) is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: AppKey (clientSecret) is empty", "");
            return;
        } else {
            clientSecret = AppKey;
        }

        if (TextUtils.isEmpty(RedirectUrl)) {
            Log.d(TAG, "Initialize: error redirectUrl is empty");
            ExecuteInitCallback(false, "twitter login Initialize error: redirectUrl is empty", "");
            return;
        } else {
            redirectUrl = RedirectUrl;
        }

        // A successful init passes an empty string as the token argument.
        ExecuteInitCallback(true, "success", "");
    }

    public static void Login() {
        Log.d(TAG, "Twitter Login Start.");
        // The authorization and token endpoints; the token endpoint is used later by
        // performTokenRequest.
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(Uri.parse("https://twitter.com/i/oauth2/authorize"), Uri.parse("https://api.twitter.com/2/oauth2/token"));

        // The CODE response type makes the redirect carry an authorization code rather than a
        // token; the code is exchanged in the receiver.
        AuthorizationRequest request =
                new AuthorizationRequest.Builder(
                        serviceConfiguration,
                        clientId,
                        ResponseTypeValues.CODE,
                        Uri.parse(redirectUrl))
                        .setScope("tweet.read users.read")
                        .build();

        // The service of an earlier Login is disposed first, so its browser connection is not leaked.
        if (authService != null) {
            authService.dispose();
        }
        // Uses mActivity, so Login depends on a prior Initialize that got past the activity check.
        authService = new AuthorizationService(mActivity);
        // The redirect is delivered to TwitterRedirectUriReceiverActivity for both completion and cancellation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must state its mutability. Both completion and
            // cancellation target the same receiver with request code 0.
            authService.performAuthorizationRequest(request,
                    PendingIntent.getActivity(mActivity , 0,
                            new Intent(mActivity, TwitterRedirectUriReceiverActivity.class),
                            PendingIntent.FLAG_MUTABLE),
                    PendingIntent.getActivity(mActivity , 0,
                            new Intent(mActivity, TwitterRedirectUriReceiverActivity.class),
                            PendingIntent.FLAG_MUTABLE));
        } else {
            // Before Android 12 the intents are one-shot, so each can be sent only once.
            authService.performAuthorizationRequest(request,
                    PendingIntent.getActivity(mActivity , 0,
                            new Intent(mActivity, TwitterRedirectUriReceiverActivity.class),
                            PendingIntent.FLAG_ONE_SHOT),
                    PendingIntent.getActivity(mActivity , 0,
                            new Intent(mActivity, TwitterRedirectUriReceiverActivity.class),
                            PendingIntent.FLAG_ONE_SHOT));
        }
    }

    /**
     * Without a listener the result is dropped silently.
     */
    public static void ExecuteInitCallback(final boolean isSuccess, final String error, final String accessToken) {
        if(mListener == null) {
            return;
        }
        mListener.onInitResult(isSuccess, error, accessToken);
    }

    /**
     * The token argument is non-empty only on a successful exchange.
     */
    public static void ExecuteLoginCallback(final boolean isSuccess, final String error, final String accessToken) {
        if(mListener == null) {
            return;
        }
        mListener.onLoginResult(isSuccess, error, accessToken);
    }

    /**
     * Reads both the response and the exception from the intent that launched it; at most one of
     * them is expected to be set.
     */
    public static class TwitterRedirectUriReceiverActivity extends RedirectUriReceiverActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
            AuthorizationException ex = AuthorizationException.fromIntent(getIntent());
            // With neither present, nothing is reported and the listener never receives a login
            // result.
            if (ex == null && response == null) {
                return;
            }

            if(response != null) {
                Log.d(TAG, "Twitter Redirect Success.");
                // authService is null when Login has not run in this process, so the code cannot
                // be exchanged.
                if(authService == null){
                    Log.d(TAG, "Twitter Login Failed.error is: authService is null");
                    ExecuteLoginCallback(false, "Twitter Login Failed.error is: authService is null","");
                    return;
                }

                // Exchange the authorization code for an access token
                authService.performTokenRequest(
                        response.createTokenExchangeRequest(),
                        (accessTokenResponse, authException) -> {
                            if (accessTokenResponse != null) {
                                String accessToken = accessTokenResponse.accessToken;
                                Log.d(TAG, "Twitter Login Success.");
                                ExecuteLoginCallback(true, "Twitter Login Success.",accessToken);
                            } else {
                                Log.d(TAG, "Twitter Login Failed.error is:" +authException.errorDescription);
                                ExecuteLoginCallback(false, "Twitter Login Failed.error is:" +authException.errorDescription,"");
                            }
                        });

            }else {
                // The exception path covers a user cancel or an error from the authorization
                // endpoint, and reports its description.
                Log.d(TAG, "Twitter Login Failed.error is:" + ex.errorDescription);
                ExecuteLoginCallback(false, "Twitter Login Failed.error is:" +ex.errorDescription,"");
            }
        }
    }
}
