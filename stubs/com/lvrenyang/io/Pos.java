/*
 * Stand-in for the Bluetooth printer SDK's command class (the SDK is not served by any registry):
 * writes ESC/POS commands through a BTPrinting and reads the printer's status answers.
 */
package com.lvrenyang.io;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Pos {
	private BTPrinting io;

	public void Set(BTPrinting io) {
		this.io = io;
	}

	/** ESC B: beeps nCount times, nMillis x 50 ms each. */
	public void POS_Beep(int nCount, int nMillis) throws IOException {
		io.Write(new byte[] { 0x1b, 0x42, (byte) nCount, (byte) nMillis });
	}

	/** GS ( K function 50: print speed level 1 to 9, from mm/s / 200. */
	public void POS_SetPrintSpeed(int nSpeed) throws IOException {
		io.Write(new byte[] { 0x1d, 0x28, 0x4b, 0x02, 0x00, 0x32, (byte) Math.max(1, Math.min(9, nSpeed / 200)) });
	}

	/**
	 * GS v 0: the bitmap scaled to nWidth dots as a raster, a dot for each pixel darker than mid grey.
	 * Sent uncompressed, whatever nBinaryAlgorithm and nCompressMethod ask.
	 */
	public void POS_PrintPicture(Bitmap bitmap, int nWidth, int nBinaryAlgorithm, int nCompressMethod) throws IOException {
		int height = Math.max(1, bitmap.getHeight() * nWidth / bitmap.getWidth());
		Bitmap image = nWidth == bitmap.getWidth() ? bitmap : Bitmap.createScaledBitmap(bitmap, nWidth, height, true);
		int rowBytes = (nWidth + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x1d, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8) });
		for (int y = 0; y < height; y++) {
			for (int b = 0; b < rowBytes; b++) {
				int bits = 0;
				for (int x = b * 8; x < b * 8 + 8; x++) {
					int c = x < nWidth ? image.getPixel(x, y) : Color.WHITE;
					boolean dark = Color.alpha(c) > 127 && Color.red(c) + Color.green(c) + Color.blue(c) < 384;
					bits = bits << 1 | (dark ? 1 : 0);
				}
				out.write(bits);
			}
		}
		io.Write(out.toByteArray());
	}

	/** GS V 66: feeds and cuts the paper. */
	public void POS_CutPaper() throws IOException {
		io.Write(new byte[] { 0x1d, 0x56, 0x42, 0x00 });
	}

	/** DLE EOT n: the real-time status of type n in status[0]. */
	public boolean POS_RTQueryStatus(byte[] status, int type, int timeout, int retry) throws IOException {
		return query(new byte[] { 0x10, 0x04, (byte) type }, status, timeout, retry);
	}

	/** GS r 1: the paper sensor status in status[0]. */
	public boolean POS_QueryStatus(byte[] status, int timeout, int retry) throws IOException {
		return query(new byte[] { 0x1d, 0x72, 0x01 }, status, timeout, retry);
	}

	/** Asks for the printer status after a ticket; true when the printer answers within timeout. */
	public boolean POS_TicketSucceed(int dwSendIndex, int timeout) throws IOException {
		return query(new byte[] { 0x10, 0x04, 0x01 }, new byte[1], timeout, 1);
	}

	private boolean query(byte[] command, byte[] status, int timeout, int retry) throws IOException {
		for (int i = 0; i < retry; i++) {
			io.Write(command);
			if (io.Read(status, timeout) > 0) {
				return true;
			}
		}
		return false;
	}
}
