/*
 * Collects Affectiva payload bytes across calls in one static buffer, splits the decoded text into
 * sentences, and turns each seven-field, comma-separated sentence whose first field is 5 or 9 into
 * a Reading stamped with the current time. An unfinished tail can be kept for the next call, and
 * any exception empties the buffer.
 */
package com.talmeria.sensors.affectiva;

import android.util.Log;

import com.talmeria.data.Reading;
import com.talmeria.data.BluetoothDevice2;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Affectiva biometric parser.
 * Each sentence of the payload holds 7 comma separated fields.
 */

public final class AffectivaParser {
	
	/**
	 * Shared by every call and every device. Each byte becomes one char, so an index into the
	 * decoded text is also an index into this array.
	 */
	private static byte[] buffer = new byte[0];

	public static List<Reading> parseData2(BluetoothDevice2 dev) {
		
		String data;
		
		List<Reading> rl = new ArrayList<Reading>();
		
		try {
			
			buffer = ByteHelper.concat2(buffer, dev.getPayload());
			
			// Under 30 bytes nothing is parsed, and the bytes stay buffered so the next payload is
			// added to them.
			if(buffer.length < 30) {
				if(AppConfig.debugEnabled) Log.d ("MFC", "Affectiva: parseData: not enough data return");
				return rl;
			}
			
			StringBuffer xs = new StringBuffer();
			
			for (int i=0; i< buffer.length; i++)
				xs.append((char)buffer[i]);
		
			data = xs.toString();
			
			BreakIterator bi = BreakIterator.getSentenceInstance(Locale.US);
		    int start, end, rest = data.length();
		    bi.setText(data);
		    start = bi.first();
		    
		    for (end = bi.next(); end != BreakIterator.DONE; start = end, end = bi.next()){
		    	
		        String[] d = data.substring(start,end).split(",");
				
				if (d.length != 7 ) {
					// Bytes are kept only when the final segment has the wrong field count and the
					// text does not end in a newline. For example, "5,72,14,18,3,36.5,0.2\n9,7"
					// keeps the 3 bytes of "9,7". A complete seven-field final segment is parsed
					// and not kept.
					if (end == data.length() && !data.endsWith("\n")) rest = start;
					continue;
				}
				
				String t = d[0];
				double heartRate = AppUtil.stringToDouble(d[1]);
				double br = AppUtil.stringToDouble(d[2]);
				double Brmax = AppUtil.stringToDouble(d[3]);
				double currentRespCnt = AppUtil.stringToDouble(d[4]);
				double skinTemp = AppUtil.stringToDouble(d[5]);
				double activity = AppUtil.stringToDouble(d[6]);
				
				// Every sentence is converted first, but only types 5 and 9 yield a Reading; other
				// types are read and discarded.
				if (t.equalsIgnoreCase("5") || t.equalsIgnoreCase("9")) {
					
					Reading r = new Reading();
					r.setPersonId(dev.getPersonId());
					r.setSensorId(dev.getSensorId());
					// The time of parsing is used, because the sentence carries no timestamp.
					r.setDateTime(Calendar.getInstance());
					r.setReading1(AppUtil.formatOneDecimal(skinTemp));
					r.setUnit1(0); //Hardcoded value
					r.setReading2(AppUtil.doubleToStringRounded(activity,3));
					r.setReading6(AppUtil.doubleToStringRounded(currentRespCnt,2));
					r.setReading3(AppUtil.doubleToStringRounded(heartRate,2));
					r.setReading4(AppUtil.doubleToStringRounded(br,2));
					r.setReading5(AppUtil.doubleToStringRounded(Brmax,2));
										
					rl.add(r);
				}
		    }
		    // A last record without its line end stays in the buffer and is carried into the next call.
		    buffer = ByteHelper.copyFrom(buffer, rest);
		   
		} catch(Exception ioe) {
			Log.e ("MFC", "AffectivaParser: parseData() " + ioe.getMessage());
			// After any failure the buffer keeps zero bytes, while readings already collected are
			// still returned.
			buffer= ByteHelper.copyRange(buffer, 0, 0);
		}
		return rl;
	}
}
