package com.telmelor.aafesrestowner;

import android.graphics.Bitmap;

import com.lvrenyang.io.Pos;

/**
 * Prints bitmaps through a Pos; any exception is rethrown as "E003".
 */
public class HSPOSBTApi {
	public static int nPrintWidth = 384;
	public static int nCompressMethod = 1; //Compression method,0 transverse compression, 1 longitudinal compression, 2 compression by column, 3 longitudinal RLE compression
	/**
	 * Static, so each new instance replaces the Pos used by every instance.
	 */
	public static Pos pos = null;

	
	public HSPOSBTApi(Pos mpos)throws Exception{
		try{
			pos=mpos;
		}catch(Exception e){
			throw new Exception("E003");
		}
	}
	

	public void printImage(Bitmap image)throws Exception{
		try {
		    // If the status checks fail, nothing is printed and no exception reaches the caller.
		    byte[] status = new byte[1];
		    // print only when the real-time status reports ready and the printer answers the status query
		    if (pos.POS_RTQueryStatus(status, 1, 3000, 2)
		    		&& (status[0] & 0x12) == 0x12 && (status[0] & 0x08) == 0
		    		&& pos.POS_QueryStatus(status, 3000, 2)) {
		    	pos.POS_Beep(1, 5);
		    	pos.POS_SetPrintSpeed(1500);
		    	// Prints at the bitmap's own width.
		    	pos.POS_PrintPicture(image, image.getWidth(), 1, nCompressMethod);
		    	pos.POS_CutPaper();
		    	pos.POS_TicketSucceed(0, 30 * 1000);
		    }
		} catch(Exception e){
			throw new Exception("E003");
		}
	}
	
	
}
