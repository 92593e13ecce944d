/*
 * Device admin receiver that shows a short toast when admin is enabled or disabled and when the
 * password changes.
 */
package com.telmelor.aafesrestowner;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DeviceAdminSample extends DeviceAdminReceiver {

    void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "Admin receiver status enabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // This text is shown to the user as a warning before admin rights are removed.
        return "Admin receiver status disable warning";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, "Admin receiver status disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        showToast(context, "Admin receiver password changed");
    }
}
