/*
 * Runs emulator detection behind a bound service: a binding client receives this stub, and each
 * isEmulator call runs EmulatorChecker in this service's process.
 */
package com.t4f.sdk.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class EmulatorCheckService extends Service {
    public EmulatorCheckService() {
    }

    IEmulatorCheckAidlInterface.Stub mStub = new IEmulatorCheckAidlInterface.Stub() {
        @Override
        public boolean isEmulator() throws RemoteException {
            boolean isEmulator = EmulatorChecker.isEmulator();
            // The pid in the log shows which process ran the check.
            Log.d("EmuChecker", "remote service do check. isEmulator=" + isEmulator + ", pid=" + android.os.Process.myPid());
            return isEmulator;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }
}
