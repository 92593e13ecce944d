/*
 * Prints orders as bitmap images on a Bluetooth receipt printer and reports failures. printQueue
 * opens the printer link if needed and starts one worker thread; the worker takes orders from the
 * front of PrintUtil.orderList, prints each one through printOrder and waits three seconds between
 * orders. printOrder fetches the order image through OrderUtil, with up to five tries, and prints
 * it noofcopies times through HSPOSBTApi. Errors become codes for sendError, which broadcasts them
 * while the app is in the foreground and otherwise posts a notification. context must be set
 * before any of these calls.
 */
package com.telmelor.aafesrestowner;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lvrenyang.io.BTPrinting;
import com.lvrenyang.io.Pos;
import com.plugin.gcm.PushPlugin;
import com.zj.btsdk.PrintPic;

import java.net.Socket;
import java.util.ArrayList;

public class BTPrintUtil {

	static ArrayList<String> orderList=new ArrayList<String>();
	/**
	 * printQueue sets this before it starts the worker, and the worker clears it when it finishes;
	 * volatile, so callers on other threads see the worker's write.
	 */
	static volatile boolean printing=false;
	/**
	 * Used for opening the printer, fetching images and sending errors, so it must be assigned
	 * first.
	 */
	public static Context context;
	static Socket echoSocket = null;
	/**
	 * Default Bluetooth adapter, read once when the class loads; connectPrinter turns it on.
	 */
	public static BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
	/**
	 * Printer commands go through mPos over the mBt link; each time the link is reopened,
	 * mPos.Set(mBt) rebinds the two.
	 */
	public static Pos mPos = new Pos();
	public static BTPrinting mBt = new BTPrinting();

	// Starts the print queue on state message 1/3, reports a printer error on message 6
	private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.arg1 == 3) {
					printQueue();
				}
				break;
			case 6:
				sendError("E003");
				break;
			default:
				break;
			}
		}
	};

	public static void printOrder(Order order){
		try {
		
		Bitmap tgtImg=null;
		// The link is reopened only when it is closed; the worker closes it each time it empties
		// the queue.
		if(!mBt.IsOpened()){
			mBt.Open(PrintUtil.hostName, context);
			mPos.Set(mBt);
		}
		
		// Five tries at most: a successful fetch breaks out of the loop, and only the failure at
		// i==4 is rethrown; the outer catch then reports that exception's message.
		for(int i=0; i<5; i++)
		{
		    try
		    {
		    	OrderUtil ord=new OrderUtil();
		    	byte [] bytes=ord.fetchOrderImage(order.getOrderNumber(),PrintUtil.deviceId,order.getSource(), context);
				tgtImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		    	 break;
		    }
		    catch(Exception e)
		    {
		        if(i==4) throw e;
		    }
		}
		// Prints PrintUtil.noofcopies copies, for example 2 gives two passes; a value of zero or
		// less prints nothing.
		for(int i=PrintUtil.noofcopies;i>0;i--){
			HSPOSBTApi hp=new HSPOSBTApi(mPos);
			hp.printImage(tgtImg);
		}
		} catch (Exception e) {
            Log.e("Service", "failed", e);
            sendError(e.getMessage());
		}
	}
	
	/**
	 * Synchronized so two callers cannot both see printing as false and start two workers. Returns
	 * true only when this call started a worker. PrintUtil.orderList must hold at least one order
	 * at that point, because the worker reads get(0) before its first emptiness check.
	 */
	public static synchronized boolean printQueue()
	{
		boolean isPrinting=false;
		try
		{
			
			if(!printing)
			{
                if(!mBt.IsOpened()){
					mBt.Open(PrintUtil.hostName, context);
					mPos.Set(mBt);
				}
			    printing = true;
			    Thread printThread=new Thread(new Runnable() {
			    boolean stop=false;
			    @Override
			  public void run() {
			  		// The head order is removed under the list lock and printed outside it, so new
			  		// orders can be queued while a print runs.
			  		while(!stop){
				    			Order order;
				    			synchronized(PrintUtil.orderList){
				    				 order=PrintUtil.orderList.get(0);
				                    PrintUtil.orderList.remove(0);
				    			}
			                    printOrder(order);
			                    try{Thread.sleep(3000);}
			                    catch(Exception e){}
			                    synchronized(PrintUtil.orderList){
			                    if(PrintUtil.orderList.isEmpty())
			                    	stop=true;
			                    }
			  		}
			  		// The connection is closed before printing is cleared, so a printQueue call in
			  		// between starts no thread; an order it queued is printed by the check below.
			  		closeConnection();
			  		synchronized(PrintUtil.orderList){
			  		printing=false;
			  		// If orders arrived after the last empty check, this call runs on the
			  		// finishing worker and starts a fresh worker for them.
			  		if(!PrintUtil.orderList.isEmpty()) printQueue();
			  		}
			    }
			    });
				printThread.start();
				isPrinting=true;
			}
		}
		catch(Exception e)
		{
			// A failure while opening the printer is reported as E003, and the method returns
			// false.
			sendError("E003");
		}
		return isPrinting;
	}

	
	public static void closeConnection(){
		try {
			// Close failures are ignored, so the worker always goes on to clear printing.
			if (mBt != null) {
				mBt.Close();
			}
		} catch (Exception e) {
		}
	}
	
	
	private static void sendMessage(Intent i){
		// In the foreground the intent goes out as a broadcast, which MainActivity's receiver for
		// this action passes to the web UI; otherwise a notification shows the text for the code.
		if(PushPlugin.isInForeground()){
        context.sendBroadcast(i);
        }
        else{

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
	    .setSmallIcon(context.getApplicationInfo().icon)
	    .setWhen(System.currentTimeMillis())
	    .setContentTitle("Printer") 
	    .setTicker("Printer Message")
	    .setAutoCancel(true);      
     
        String code=i.getStringExtra("message");
        mBuilder.setContentText(getErrorMessage(code));

        // The tag is the app name and the id is 0, so each new printer notification replaces the
        // previous one.
        mNotificationManager.notify(getAppName(context),0, mBuilder.build());

        }
    }
     
     private static void sendError(String message) {
         Intent intent = new Intent("com.telmelor.restowner.PRINTER_NOTIFICATION");
         intent.putExtra("message", message);    
         intent.putExtra("messageType", "error");    
         sendMessage(intent);
     }
	    
     private static String getAppName(Context context) {
         CharSequence appName =  context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
         return (String)appName;
     }

    
    public static String getErrorMessage(String code){
    	// If none of the branches matches, the generic text is returned.
    	String message="Print failed.";
    	if(code=="E001"){
    		message="Print failed. Order details could not be fetched. Please check internet connection.";
    	}else if(code=="E002"){
    		message="Print failed. Error converting data. Please check internet connection.";
    	}
    	else if(code=="E003"){
    		message="Print failed. Please check printer connection.";
    	}
        return message;
    }

	public static void connectPrinter(String address){
		try{
			// If enable() returns false, the error is reported as E003 and no connection is
			// opened; this path does not rebind mPos.
			if(!adapter.enable()){
				sendError("E003");
			}
			else{
				mBt.Open(address, context);
			}
		}catch(Exception e){
			sendError("E003");
		}
	}
	
	private static void testPrint(){
	      PrintPic pg = new PrintPic();
	      // Sets up a 518-pixel-wide canvas and a black fill paint, then waits two seconds;
	      // nothing here sends data to the printer.
	      pg.initCanvas(518);
	      pg.initPaint();
	      Paint paint = new Paint();
	      paint.setAntiAlias(true);
	      paint.setColor(Color.BLACK);
	      paint.setStyle(Paint.Style.FILL);

	      try{
	    		Thread.sleep(2000);
	    		}catch(Exception e){}
	 }
	
    }
