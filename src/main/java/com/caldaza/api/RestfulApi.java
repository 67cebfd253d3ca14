/*
 * Provides a lazily created singleton that builds a Retrofit instance for a fixed base URL, plus
 * the OkHttp client that PostTask uses. getCommonClient builds a fresh client on every call with
 * three interceptors that run in order. The first adds device and app headers and the token when
 * one exists. The second sends every cookie stored under the preference key, and the third saves
 * the Set-Cookie headers of each reply under that same key. Cookies therefore persist across app
 * runs through preferences, since the next request reads what the previous reply stored.
 */
package com.caldaza.api;

import android.app.Activity;
import android.content.Context;

import com.game.sdk.comon.config.AuthenConfigs;
import com.game.sdk.comon.config.GameConfigs;
import com.game.sdk.comon.utils.DeviceUtils;
import com.game.sdk.comon.utils.Utils;
import com.caldaza.CaldaZaSDK;
import com.caldaza.utils.Preference;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RestfulApi {
    private final static String API_BASE_URL = "https://api.sdk-host.example";
    /**
     * Set only by the constructor, and left null if building it throws.
     */
    private static Retrofit retrofit = null;
    private static RestfulApi INSTANCE;

    /**
     * Created on first call and reused after that.
     */
    public static RestfulApi getInstance(){
        if(INSTANCE==null){
            INSTANCE = new RestfulApi();
        }
        return INSTANCE;
    }

    /**
     * Any exception while building Retrofit is printed and swallowed, so construction always
     * succeeds.
     */
    private RestfulApi() {
        try{
            OkHttpClient client = getCommonClient();
            retrofit = new Retrofit.Builder()
                    .baseUrl(API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each call returns a new client, so callers such as PostTask do not share one client.
     */
    static OkHttpClient getCommonClient(){
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Activity activity = CaldaZaSDK.activity;
                        Context context = CaldaZaSDK.getApplicationContext();
                        Request.Builder builder = chain.request().newBuilder()
                                .addHeader("caldaza-device", DeviceUtils.getDevice())
                                .addHeader("caldaza-os", DeviceUtils.getOSInfo())
                                .addHeader("caldaza-resolution", DeviceUtils.getResolution(context))
                                .addHeader("caldaza-sdk-version", Utils.getSDKVersion(context))
                                .addHeader("caldaza-appkey", GameConfigs.getInstance().getAppKey())
                                .addHeader("caldaza-app-version", Utils.getGameVersion(context))
                                .addHeader("caldaza-app-version-code", Utils.getGameVersionCode(context))
                                .addHeader("caldaza-network", Utils.getNetwork(context))
                                .addHeader("caldaza-orientation", "" + DeviceUtils.getScreenOrientation(context))
                                .addHeader("caldaza-distributor", Utils.getReferrer(context))
                                .addHeader("caldaza_lang", DeviceUtils.getLanguage())
                                .addHeader("caldaza-advertising-id", DeviceUtils.getAdvertisingID(context));

                        // OkHttp rejects null header values, so the token header is added only
                        // when a token exists; the other values are passed without such a check.
                        if (AuthenConfigs.getInstance().getAccessToken() != null)
                            builder.addHeader("caldaza-token", AuthenConfigs.getInstance().getAccessToken());
                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Context context = CaldaZaSDK.getApplicationContext();
                        Request.Builder builder = chain.request().newBuilder();

                        // Falls back to an empty set when nothing is stored, which sends no Cookie
                        // header. Each stored Set-Cookie string is sent verbatim as its own Cookie
                        // header.
                        HashSet<String> cookies = (HashSet<String>) Preference.getStringSet(context, "game_shared_pref_cookies", new HashSet<String>());
                        for (String cookie: cookies) {
                            builder.addHeader("Cookie", cookie );
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Proceeds first so the reply's headers can be inspected on the way back.
                        Response originalResponse = chain.proceed(chain.request());

                        // The stored set is replaced, not merged: if {a=1} is stored and a reply
                        // sets only b=2, the store becomes {b=2}. Replies without Set-Cookie leave
                        // the store as it was.
                        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                            Context context = CaldaZaSDK.getApplicationContext();
                            HashSet<String> cookies = new HashSet<>();

                            for (String header : originalResponse.headers("Set-Cookie")) {
                                cookies.add(header);
                            }
                            Preference.save(context, "game_shared_pref_cookies", cookies);
                        }
                        return originalResponse;
                    }
                })
                .build();
    }
    /**
     * Declares no endpoints.
     */
    private interface PlfRestService {
    }
}
