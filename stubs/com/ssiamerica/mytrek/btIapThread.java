// Stand-in for the Scosche myTrek iAP link thread (com.ssiamerica.mytrek, no registry serves it).
// The link never connects: startup starts nothing and cancel has nothing to stop.
package com.ssiamerica.mytrek;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import com.talmeria.data.BluetoothDevice2;

public class btIapThread extends Thread {

	private btIapThread() {
	}

	public static btIapThread getInstance(BluetoothAdapter adapter, Handler handler, Context context,
			BluetoothDevice2 sensor) {
		return new btIapThread();
	}

	public void startup() {
	}

	public void cancel() {
	}
}
