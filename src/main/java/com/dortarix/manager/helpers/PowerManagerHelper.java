package com.dortarix.manager.helpers;

import android.content.Context;
import android.os.IBinder;
import android.os.IDeviceIdleController;
import android.os.RemoteException;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * Adds packages to the device's power-save whitelist through the hidden "deviceidle" service.
 */
public class PowerManagerHelper {
    private static final String TAG = "PowerManagerHelper";
    private static PowerManagerHelper instance;
    private final IDeviceIdleController deviceIdleController;

    private PowerManagerHelper(IDeviceIdleController deviceIdleController) {
        this.deviceIdleController = deviceIdleController;
    }

    /**
     * Returns the one helper, or null where the "deviceidle" service can't be had.
     */
    public static synchronized PowerManagerHelper getInstance(Context context) {
        if (instance == null) {
            try {
                // ServiceManager is not public API, so it is looked up by reflection.
                Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
                IBinder binder = (IBinder) getService.invoke(null, "deviceidle");
                if (binder != null) {
                    instance = new PowerManagerHelper(IDeviceIdleController.Stub.asInterface(binder));
                }
            } catch (Exception e) {
                Timber.tag(TAG).e(e);
            }
        }
        return instance;
    }

    public void addToWhitelist(String packageName) throws RemoteException {
        deviceIdleController.addPowerSaveWhitelistApp(packageName);
    }
}
