package com.t4f.sdk.device;

/**
 * 模拟器检查回调。
 */
public interface TGSEmulatorCheckCallback {

    /**
     * 检查结果回调。
     */
    void onCheckResult(int errorCode);
}
