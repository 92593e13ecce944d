/*
 * Each start reloads the printer settings, appends the intent's order to the shared queue under
 * its lock, and runs the print queue. START_NOT_STICKY keeps Android from recreating the service
 * after it is killed.
 */
package com.telmelor.aafesrestowner;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Queues the order named in its intent and starts the print queue.
 */
public class PrintService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PrintUtil.loadSettings(this);
		BTPrintUtil.context = this;
		synchronized (PrintUtil.orderList) {
			PrintUtil.orderList.add(new Order(intent.getStringExtra("orderNumber"), intent.getStringExtra("source")));
		}
		BTPrintUtil.printQueue();
		return Service.START_NOT_STICKY;
	}
}
