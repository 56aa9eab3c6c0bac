/*
 * After the device boots, resumes tracking, but only if app.startOnBoot is set and tracking was
 * enabled: it marks the config as rebooted and runs the SDK's ready, logging whether ready
 * succeeded or failed.
 */
package com.dorbefen.locationmanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

/** On {@code BOOT_COMPLETED}, with {@code app.startOnBoot}, resumes the tracking that was enabled, in its mode. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        TSConfig config = TSConfig.getInstance(context);
        if (!config.app().startOnBoot || !config.getEnabled()) return;
        // The flag is set before ready is called, so it is already stored while ready runs.
        config.setDidDeviceReboot(true);
        BackgroundGeolocation.getInstance(context).ready(new TSCallback() {
            @Override public void onSuccess() { TSLog.logger.info(TSLog.info("startOnBoot: tracking resumed")); }
            @Override public void onFailure(String error) { TSLog.logger.warn(TSLog.warn("startOnBoot: " + error)); }
        });
    }
}
