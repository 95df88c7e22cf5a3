package com.talmeria.sensors.nonin;

import android.util.Log;

import com.talmeria.util.AppConfig;

/**
 * Nonin sensor command builder
 * Builds command bytes for Nonin 9560 device
 */
public final class NoninCommands {

    /**
     * Build the set data format command.
     *
     * @return Command for data format set
     */
    public static byte[] buildDataFormatCommand() {
        // Command is 0x02, 0x70, 0x02, 0x02, 0x02, 0x03. Bytes 2 to 4 all equal 2 because code3
        // copies code2.
        int code2 = 2;

        if (AppConfig.DEBUG)
            Log.d("MFC", "Nonin9560Commands:  setDataFormat: " + code2);

        int code3 = code2;

        byte STX = (byte) 2;
        byte p = (byte) 112;
        byte s1 = (byte) (code2);
        byte s2 = (byte) (code3);
        byte CS = (byte) 3;

        byte[] command = new byte[6];

        command[0] = STX;
        command[1] = p;
        command[2] = s1;
        command[3] = s1;
        command[4] = s2;
        command[5] = CS;

        return command;
    }


}
