/*
 * Stand-in for the Bluetooth printer SDK's connection class (the SDK is not served by any registry):
 * an RFCOMM socket to the printer's address through Android's BluetoothAdapter.
 */
package com.lvrenyang.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class BTPrinting {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket socket;

	/** Opens the printer at address; false when it cannot be reached. */
	public boolean Open(String address, Context context) {
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			return true;
		} catch (Exception e) {
			socket = null;
			return false;
		}
	}

	public boolean IsOpened() {
		return socket != null && socket.isConnected();
	}

	public void Close() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public void Write(byte[] buffer) throws IOException {
		if (!IsOpened()) {
			throw new IOException("printer not open");
		}
		socket.getOutputStream().write(buffer);
		socket.getOutputStream().flush();
	}

	/** Reads up to buffer.length bytes within timeout ms; returns how many came. */
	public int Read(byte[] buffer, int timeout) throws IOException {
		if (!IsOpened()) {
			throw new IOException("printer not open");
		}
		long end = System.currentTimeMillis() + timeout;
		while (socket.getInputStream().available() == 0) {
			if (System.currentTimeMillis() > end) {
				return 0;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return 0;
			}
		}
		return socket.getInputStream().read(buffer);
	}
}
