/*
 * Process-wide static settings and a submit callback shared across the questionnaire code, held in
 * plain statics with no synchronization.
 */
package com.t4f.aics.utils;

/**
 * 问卷 SDK 的全局参数
 */
public class ConstantUtil {
    public static boolean isLandscape;
    /**
     * 问卷提交后回调给游戏
     */
    public static IQuestionnaireSubmitListener questionnaireSubmitListener;

    public interface IQuestionnaireSubmitListener {
        void onResult(boolean submitted);
    }

    /**
     * 游戏初始化时传入的参数
     */
    public static class InitParams {
        /**
         * 地址服务的地址（设置项），由它查询问卷服务器地址
         */
        public static String addressServerUrl = "";
        /**
         * Set by CommonUtil after a successful address lookup; empty until then.
         */
        public static String aicsUrl = "";
        public static String gameId = "";
    }
}
