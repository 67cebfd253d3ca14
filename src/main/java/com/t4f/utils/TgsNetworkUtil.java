/*
 * Reports whether any device network is carried over a VPN. On API 23 and later it checks the
 * active network's capabilities first, then scans every network from getAllNetworks and answers
 * true at the first with TRANSPORT_VPN. A null context or ConnectivityManager, an empty network
 * list and any exception all give false, each with a log line, so callers get only a boolean.
 */
package com.t4f.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.t4f.debug.Debug;

/**
 * 网络工具类，用于检测网络连接状态
 */
public class TgsNetworkUtil {
    /**
     * Tag for every log line written by this class.
     */
    private static final String TAG = "sdktgs.NetworkUtil";

    /**
     * 检查VPN是否已连接
     * @param context 应用上下文
     * @return 如果VPN已连接返回true，否则返回false
     */
    public static boolean isVPNConnected(Context context) {
        if (context == null) {
            Debug.W(TAG, "Context is null");
            return false;
        }

        try {
            // Reading network state needs ACCESS_NETWORK_STATE; without it the calls below throw
            // SecurityException, which is caught and reported as false.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Debug.W(TAG, "ConnectivityManager is null");
                return false;
            }

            // 首先检查活跃网络（API 23+）
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        Debug.D(TAG, "VPN is connected on active network");
                        return true;
                    }
                }
            }

            // 如果活跃网络检查失败，尝试检查所有网络
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks == null || networks.length == 0) {
                Debug.D(TAG, "No networks available");
                return false;
            }

            // 遍历所有网络，查找是否有VPN连接
            for (Network network : networks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    Debug.D(TAG, "VPN is connected on network: " + network);
                    return true;
                }
            }

            Debug.D(TAG, "No VPN connection found");
            return false;
        } catch (SecurityException e) {
            Debug.E(TAG, "Security exception while checking VPN status: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Debug.E(TAG, "Unexpected error while checking VPN status: " + e.getMessage());
            return false;
        }
    }
}
