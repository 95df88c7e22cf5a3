/*
 * Acts as a timeout on its own thread. It marks a read as pending and sleeps 15 seconds. If reads
 * are still pending, it resends pairing and request packets and starts another timer, so the chain
 * ends only when pendingReads is zero at a check.
 */
package com.talmeria.sensors.glucose;

import android.util.Log;

import com.talmeria.util.AppConfig;

final class GlucoseTimer implements Runnable {

    final GlucoseParser parser;

    GlucoseTimer(GlucoseParser parser) {
        this.parser = parser;
    }

    @Override
    public final void run() {
        try {
            parser.pendingReads = 1;

            if (AppConfig.DEBUG)
                Log.e("MFC", "Wait 15 seconds...");

            Thread.sleep(15000);

            if (parser.pendingReads > 0) {
                if (AppConfig.DEBUG)
                    Log.e("MFC", "MyGlucoHealth Reread...");

                parser.buffer = new byte[0];
                parser.device.setPayload(new byte[]{});
                parser.device.getOutputStream().write(GlucoseCommands.buildPairingPacket());
                parser.device.getOutputStream().write(GlucoseCommands.buildRequestPacket());
                parser.startTimer();
            }

        } catch (Exception e) {
            Log.e("MFC", "MyGlucoseHealthParser:startTimer\n", e);
        }
    }

}
