/*
 * Hosts the Unity player and installs itself as the creating (main) thread's uncaught-exception
 * handler before the superclass's onCreate runs. An UnsatisfiedLinkError that reaches it ends the
 * task and the process. Every other throwable goes to the handler it displaced, or else to the
 * thread group, and onDestroy restores that handler only if this activity is still the one
 * installed. attachBaseContext gives WebView a per-process data-directory suffix on Android 9 and
 * later, for any process other than the main one.
 */
package com.minelor.framework.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.minelor.framework.utils.WebViewUtil;

import java.io.File;

public class MainPlayerActivity extends MessagingUnityPlayerActivity implements Thread.UncaughtExceptionHandler {
    private boolean stopped = true;

	/**
	 * Installing the handler before super.onCreate lets errors raised during the superclass's
	 * setup on this thread reach uncaughtException.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
        customUncaughtExceptionHandler();
		super.onCreate(savedInstanceState);
	}
	/**
	 * Handler displaced from the creating thread; it may be null, in which case uncaughtException
	 * falls back to the thread group.
	 */
	private Thread.UncaughtExceptionHandler prevExceptionHandler;
    private void customUncaughtExceptionHandler() {
        Thread currentThread = Thread.currentThread();
        prevExceptionHandler = currentThread.getUncaughtExceptionHandler();
        currentThread.setUncaughtExceptionHandler(this);
    }

	@Override
	protected void onDestroy() {
		// The thread goes back to the handler in place before this activity, so neither this
		// activity is kept nor does a recreated one chain to it.
		if (Thread.currentThread().getUncaughtExceptionHandler() == this) {
			Thread.currentThread().setUncaughtExceptionHandler(prevExceptionHandler);
		}
		super.onDestroy();
	}

	@Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

	/**
	 * 比较版本号写法
	 */
	private void checkFirstRun() {
		// Clears the cache when no code is saved (-1), on an upgrade, and when the code is
		// unchanged; only a downgrade, e.g. saved 12 and current 10, skips the clear while still
		// storing 10.
		final int currentVersion;
		try {
			currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		final SharedPreferences prefs = this.getSharedPreferences("T4FFrameworkPrefs", MODE_PRIVATE);
		final int savedVersion = prefs.getInt("version_code", -1);
		if (currentVersion != savedVersion) { // new version is installed
			if (savedVersion == -1) {
				this.clearUnityIL2CPPCache();
			} else if (currentVersion > savedVersion) {
				this.clearUnityIL2CPPCache();
			}
			prefs.edit().putInt("version_code", currentVersion).apply();
		} else {
			this.clearUnityIL2CPPCache();
		}
	}

	/**
	 * A SecurityException from the lookup or the deletion is swallowed, and a missing folder is
	 * left alone.
	 */
	private void clearUnityIL2CPPCache() {
		try {
			// 该目录下面应该为Unity 内部使用的目录
			final File il2CPPCacheDir = new File(this.getExternalFilesDir(null), "il2cpp");
			if (il2CPPCacheDir.isDirectory()) {
				deleteRecursive(il2CPPCacheDir);
			}
		} catch (SecurityException ignore) {

		}
	}

	/**
	 * Children go first because a directory must be empty before delete can remove it; a null
	 * listing counts as empty.
	 */
	private void deleteRecursive(File currentFile) {
		if (currentFile.isDirectory()) {
			File[] fileList = currentFile.listFiles();
			if (fileList != null) {
				for (File childFile : fileList) {
					this.deleteRecursive(childFile);
				}
			}
		}
		currentFile.delete();
	}

	/**
	 * When no earlier handler was saved, the thread group's uncaughtException applies the default
	 * handling.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (e instanceof UnsatisfiedLinkError) {
		    gameClose();
		} else {
			if (this.prevExceptionHandler != null) {
				this.prevExceptionHandler.uncaughtException(t, e);
			} else if (t.getThreadGroup() != null) {
				t.getThreadGroup().uncaughtException(t, e);
			}
		}
	}

	private void restartActivityInNewProcess() {
		if (!this.stopped) {
			this.startActivity(this.getIntent());
		}
        System.exit(0);
	}

    /**
     * 关闭整个游戏,包括进程
     */
    public void gameClose(){
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity before the process is killed.
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

	/**
	 * Matches the current pid against the running processes; null comes back for a null context,
	 * no match, or any exception, such as one from a null process list.
	 */
	public static String getProcessName(Context context) {
		if (context == null){
			return null;
		}
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo proInfo : am.getRunningAppProcesses()) {
				if (proInfo.pid == android.os.Process.myPid()) {
					return proInfo.processName;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static void initWebViewDataDirectory(Context context){
		//Android P以上的系统会检测多进程之间使用同一个数据目录而抛出异常，以下代码用于解决兼容性问题。
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = getProcessName(context);
			if (!context.getPackageName().equals(processName)){
				WebView.setDataDirectorySuffix(processName);
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs here because the suffix must be set before WebView is first used in the process,
		// and attachBaseContext precedes onCreate.
		webViewSetPath(this);
	}

	/**
	 * WebView 多进程的时候，解决 webview 问题的，webview 多进程异常修复
	 * 注意请调用此方法在 super.onCreate(arg) 上面
	 * 这是 Android 9 的使用 API
	 */
	public void webViewSetPath(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = WebViewUtil.getCurProcessName(context);
			// An empty or unknown name falls back to "kongdom_webview", while the main process
			// keeps the default directory.
			if (!context.getPackageName().equals(processName)) {
				WebView.setDataDirectorySuffix(getString(processName, "kongdom_webview"));
			}
		}
	}

	/**
	 * 如果 processName 为空，设置默认值
	 */
	public String getString(String processName, String defaultValue) {
		return TextUtils.isEmpty(processName) ? defaultValue : processName;
	}
}
