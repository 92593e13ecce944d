/*
 * Cordova host activity that loads the bundled web app and passes native events into it through
 * PushPlugin. Printer notification broadcasts are sent on as message and messageType JSON, and
 * battery broadcasts as level JSON. Both receivers are registered in onResume and unregistered in
 * onPause. onCreate also starts IMService and sets the window to dismiss the keyguard, and the
 * back button does nothing.
 */
package com.telmelor.aafesrestowner;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.plugin.gcm.PushPlugin;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity{
	BroadcastReceiver br;
	private BroadcastReceiver mBatInfoReceiver;
	PowerManager.WakeLock wl;
	private DevicePolicyManager mDpm;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		super.setIntegerProperty("splashscreen", R.drawable.splash);
        // Cordova shows the splash screen for up to 14000 ms while the page loads.
        super.loadUrl("file:///android_asset/www/index.html",14000);

        
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	
            	try{
            		// Errors while building or sending the JSON are ignored, so a bad broadcast
            		// does not crash the activity.
            		JSONObject j=new JSONObject();
                    String message = intent.getStringExtra("message");
                    String messageType = intent.getStringExtra("messageType");
                    j.put("message", message);
                    j.put("messageType", messageType);
                    PushPlugin.sendPrintMessage(j);
            	}catch(Exception e){}
                
            }
        };
        mBatInfoReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context c, Intent i) {
				try {
					    // The battery broadcast is sticky, so registering in onResume delivers the
					    // current level at once; a missing extra gives 0.
					    int level = i.getIntExtra("level", 0);
						JSONObject j = new JSONObject();
						j.put("level", level);
						PushPlugin.sendBatteryLevel(j);
					} catch (JSONException e) {
						e.printStackTrace();
					}			
			}

		};
        registerReceiver(br, new IntentFilter("com.telmelor.restowner.PRINTER_NOTIFICATION"));
        startService(new Intent(this, IMService.class));
    }
    
    /**
     * Left empty so that back presses cannot leave the app.
     */
    @Override
	public void onBackPressed() {
	}
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(br, new IntentFilter("com.telmelor.restowner.PRINTER_NOTIFICATION"));
		registerReceiver(this.mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(br);
        unregisterReceiver(this.mBatInfoReceiver);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Starts lock-task mode only when this package is permitted, and otherwise shows a toast;
     * passing false does nothing, and any exception is ignored.
     */
    private void enableKioskMode(boolean enabled) {
    	try{
        if (enabled) {
    			if (mDpm.isLockTaskPermitted(this.getPackageName())) {
    		        this.startLockTask();
    		        PushPlugin.mIsKioskEnabled=true;
    			} else {
    			    Toast.makeText(this, "Kiosk not permitted", Toast.LENGTH_SHORT).show();
   			}           		
        }
    	}catch(Exception e){}
    }
    
    public void onActivityResult(){

    	Log.i("onactivtyresult", "viewresult");
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	Log.i("onactivtyresult", "viewresult");
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Calls PushPlugin.stopUpdateSpin each time the window regains focus.
		if (hasFocus) {
			PushPlugin.stopUpdateSpin();
		}
	}
}
