/*
 * Hashes the app's signing certificates with SHA-1 and returns them Base64-encoded, either all of
 * them each followed by a semicolon or only the first. A failure returns whatever was built before
 * it, often the empty string.
 */
package com.minelor.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * 应用程序工具类
 *
 */
public class AppUtils {

	/**
	 * 判断所有的应用的签名集合;按照分号分割返回的字符串
	 * @return 返回为空代表没有获取数字证书;否则每个证书之间的分割为分号;
	 */
	public static String getAllAppSignSha1(Context context){
		String allSign = "";
		try {
			//app的签名集合
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for (Signature signature : signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(signature.toByteArray());
				// Base64.DEFAULT wraps lines and ends with a newline, so each 20-byte digest gives
				// 28 characters plus "\n", and two signatures give two such entries, each followed
				// by ";".
				String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				allSign += sign + ";";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allSign;
	}

	/**
	 * 获取应用程序第一个签名的 SHA1 (Base64)
	 * @return 返回为空代表没有获取数字证书
	 */
	public static String getAppSignSha1(Context context){
		String sign = "";
		try {
			//app的签名集合
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures.length>0){
				Signature signature = signatures[0];
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(signature.toByteArray());
				sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign;
	}
}
