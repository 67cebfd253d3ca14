/*
 * Sends one form-encoded POST on an AsyncTask worker thread and hands the reply text to a
 * Callback. doInBackground builds the body from the parameter map, may append a "sign" query
 * parameter from EncryptionUtils, adds auth and device headers, and runs the call synchronously on
 * the client from RestfulApi.getCommonClient. In the signed path, invite-friend calls report the
 * literal "success" and other calls pass the decoded data from EncodedResponse. The unsigned path
 * passes the raw body, and an IOException goes to onFailure.
 */
package com.caldaza.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.game.sdk.comon.config.AuthenConfigs;
import com.game.sdk.comon.config.GameConfigs;
import com.game.sdk.comon.utils.DeviceUtils;
import com.game.sdk.comon.utils.Utils;
import com.caldaza.CaldaZaSDK;
import com.caldaza.model.EncodedResponse;
import com.caldaza.utils.EncryptionUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class PostTask extends AsyncTask<Void, Void, Void> {
    /**
     * Rewritten in doInBackground when a sign parameter is appended, so after a run it holds the
     * signed URL.
     */
    private String url;
    private Map<String, String> postParams;
    private boolean isEncrypted;
    /**
     * Selects accountId-based signing and skips response parsing in the signed path; stays false
     * with the four-argument constructor.
     */
    private boolean isInviteFriend = false;
    private Callback callback;
    /**
     * Assigned at the start of each run rather than in a constructor, so it reflects whatever
     * activity the SDK holds when the task executes.
     */
    private Activity mActivity;
    /**
     * Read only when both isEncrypted and isInviteFriend are true.
     */
    private String accountId;

    /**
     * Plain request: isInviteFriend stays false and accountId stays null.
     */
    public PostTask(String url, Map<String, String> postParams, boolean isEncrypted, Callback callback){
        this.url = url;
        this.postParams = postParams;
        this.isEncrypted = isEncrypted;
        this.callback = callback;
    }

    /**
     * Invite-friend request, signed with accountId when isEncrypted is true.
     */
    public PostTask(String url, Map<String, String> postParams, boolean isEncrypted, boolean isInviteFriend, String accountId, Callback callback){
        this.url = url;
        this.postParams = postParams;
        this.isEncrypted = isEncrypted;
        this.callback = callback;
        this.isInviteFriend = isInviteFriend;
        this.accountId = accountId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {

            Context context = CaldaZaSDK.getApplicationContext();
            // The device headers below read the SDK's current activity.
            mActivity = CaldaZaSDK.activity;
            OkHttpClient client = RestfulApi.getCommonClient();
            RequestBody postFormBody;
           Log.d("PostTask", "doInBackground: " + context.toString() + client);
            // OkHttp rejects a POST with a null body, so a missing map becomes a zero-length body
            // with no content type.
            if (postParams == null) {
                postFormBody = RequestBody.create(null, new byte[0]);
                Log.d("PostTask", "doInBackground: 1 " + postFormBody);

            } else {
                FormBody.Builder formBuilder = new FormBody.Builder();
                // Fields are added in the map's iteration order, and each key appears once because
                // map keys are unique.
                for (String key : postParams.keySet()) {
                    formBuilder.add(key, postParams.get(key));
                }
                postFormBody = formBuilder.build();
                Log.d("PostTask", "doInBackground: 2 " + postFormBody  );
            }

        Log.d("PostTask", "doInBackground: 3 " + isEncrypted);
            if (isEncrypted) {
                Uri uri = Uri.parse(this.url);
                if (uri.getQueryParameter("sign") == null) {
                    if (isInviteFriend) {
                        Log.d("PostTask", "doInBackground: 4 " + isInviteFriend);
                        this.url = uri.buildUpon().appendQueryParameter("sign", EncryptionUtils.getSignedString(context,accountId)).build().toString();
                    } else {
                        this.url = uri.buildUpon().appendQueryParameter("sign", EncryptionUtils.getSignedString(context)).build().toString();

                     }
                }

                Log.d("PostTask", "doInBackground: 5 " + uri.getQueryParameter("sign"));

                // execute blocks this worker thread until the reply arrives; the request also
                // passes through the common client's interceptors, which attach stored cookies and
                // save any Set-Cookie headers.
                okhttp3.Response response = client.newCall(new Request.Builder()
                        .url(this.url)
                        .method("POST",postFormBody)
                        .addHeader("Authorization", "Bearer " + AuthenConfigs.getInstance().getAccessToken())
                        .addHeader("caldaza-device", Utils.stringNormalize(DeviceUtils.getDevice()))
                        .addHeader("caldaza-os", Utils.stringNormalize(DeviceUtils.getOSInfo()))
                        .addHeader("caldaza-resolution", Utils.stringNormalize(DeviceUtils.getResolution(mActivity)))
                        .addHeader("caldaza-sdk-version", Utils.stringNormalize(Utils.getSDKVersion(mActivity)))
                        .addHeader("caldaza-appkey", Utils.stringNormalize(GameConfigs.getInstance().getAppKey()))
                        .addHeader("caldaza-app-version", Utils.stringNormalize(Utils.getGameVersion(mActivity)))
                        .addHeader("caldaza-app-version-code", Utils.stringNormalize(Utils.getGameVersionCode(mActivity)))
                        .addHeader("caldaza-network", Utils.stringNormalize(Utils.getNetwork(mActivity)))
                        .addHeader("caldaza-token", Utils.stringNormalize(AuthenConfigs.getInstance().getAccessToken()))
                        .addHeader("caldaza-orientation", Utils.stringNormalize("" + DeviceUtils.getScreenOrientation(mActivity)))
                        .addHeader("caldaza_lang", Utils.stringNormalize(DeviceUtils.getLanguage()))
                        .addHeader("caldaza-distributor", Utils.stringNormalize(Utils.getReferrer(mActivity)))
                        .addHeader("caldaza-advertising-id", Utils.stringNormalize(DeviceUtils.getAdvertisingID(mActivity)))
                        .build())
                        .execute();
                // The HTTP status is not checked, so any body that arrives, including an error
                // page, goes on to onSuccess.
                ResponseBody resBody = Objects.requireNonNull(response).body();
                // string() reads the whole body into memory in one go.
                String encodedBody = Objects.requireNonNull(resBody).string();
                // For invite-friend calls the body is read but not used; the callback only learns
                // that the call completed.
                if(this.isInviteFriend) {
                    if (this.callback != null) {
                        this.callback.onSuccess("success");
                        Log.d("PostTask", "doInBackground: 6 " );
                    }
                } else {
                    EncodedResponse encodedResponse = EncodedResponse.parse(encodedBody);
                    if (this.callback != null) {
                        this.callback.onSuccess(encodedResponse.getDecodedData());
                        Log.d("PostTask", "doInBackground: 7 " + encodedResponse.getDecodedData());
                    }
                }
            } else {
                // Unsigned path: same body and headers, but the URL gets no sign parameter and the
                // body is passed through undecoded.
                okhttp3.Response response = client.newCall(new Request.Builder()
                        .url(this.url)
                        .method("POST",postFormBody)
                        .addHeader("Authorization", "Bearer " + AuthenConfigs.getInstance().getAccessToken())
                        .addHeader("caldaza-device", Utils.stringNormalize(DeviceUtils.getDevice()))
                        .addHeader("caldaza-os", Utils.stringNormalize(DeviceUtils.getOSInfo()))
                        .addHeader("caldaza-resolution", Utils.stringNormalize(DeviceUtils.getResolution(mActivity)))
                        .addHeader("caldaza-sdk-version", Utils.stringNormalize(Utils.getSDKVersion(mActivity)))
                        .addHeader("caldaza-appkey", Utils.stringNormalize(GameConfigs.getInstance().getAppKey()))
                        .addHeader("caldaza-app-version", Utils.stringNormalize(Utils.getGameVersion(mActivity)))
                        .addHeader("caldaza-app-version-code", Utils.stringNormalize(Utils.getGameVersionCode(mActivity)))
                        .addHeader("caldaza-network", Utils.stringNormalize(Utils.getNetwork(mActivity)))
                        .addHeader("caldaza-token", Utils.stringNormalize(AuthenConfigs.getInstance().getAccessToken()))
                        .addHeader("caldaza-orientation", Utils.stringNormalize("" + DeviceUtils.getScreenOrientation(mActivity)))
                        .addHeader("caldaza_lang", Utils.stringNormalize(DeviceUtils.getLanguage()))
                        .addHeader("caldaza-distributor", Utils.stringNormalize(Utils.getReferrer(mActivity)))
                        .addHeader("caldaza-advertising-id", Utils.stringNormalize(DeviceUtils.getAdvertisingID(mActivity)))
                        .build())
                        .execute();
                ResponseBody resBody = Objects.requireNonNull(response).body();
                String decodedBody = Objects.requireNonNull(resBody).string();

                Log.d("PostTask", "doInBackground: 8 " + decodedBody + callback);
                if (this.callback != null) {
                    this.callback.onSuccess(decodedBody);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (this.callback != null) {
                this.callback.onFailure(e);
            }
        }
        // The Void result is unused; all results go through the callback.
        return null;
    }
    /**
     * Affects only callback calls made after it is set, so it must be called before the task
     * reaches its response.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    public interface Callback {
        void onFailure(Throwable error);
        void onSuccess(String data);
   }
}
