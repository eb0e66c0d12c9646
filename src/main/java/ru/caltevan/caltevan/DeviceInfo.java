package ru.caltevan.caltevan;

import android.os.Build;

/**
 * Describes this device for the login request.
 */
class DeviceInfo {
    String getDeviceId() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
