/*
 * Turns Bluetooth payloads from a body-composition scale into Reading objects. parse appends each
 * payload to a static buffer shared by all calls and returns nothing until at least 137 bytes have
 * gathered. It then decodes the whole buffer as text and lets parsePacket split it into key/value
 * pairs and fill a TanitaPacket. That packet is copied into one Reading. The buffer is emptied
 * after every parse attempt, whether it succeeded or failed.
 */
package com.talmeria.sensors.tanita;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.ByteHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public final class TanitaParser 
{
	/**
	 * Grows across calls until the 137-byte threshold, then is reset to empty; because it is
	 * static, every source device shares it.
	 */
	private static byte[] buffer = new byte[0];
	
	public static List<Reading> parse (BluetoothDevice2 source)
	{
        List<Reading> readings = new ArrayList<Reading>();

        // With nothing new and nothing pending, the empty list is returned and the buffer is left
        // as it is.
        if ((source.getPayload() == null || source.getPayload().length == 0) && buffer.length == 0)
        {
            return readings;
        }
        byte[] currentData = ByteHelper.copyFrom(source.getPayload(), 0);
        buffer = ByteHelper.concat2(buffer, currentData);

        // wait until a complete packet has been buffered
        if (buffer.length < 137)
        {
            return readings;
        }

        // Bytes are decoded with the platform default charset; if more than one packet has
        // gathered, all of them are parsed as one text and the first value of each key wins.
        String tanitaText = new String(buffer);

        try
        {
            TanitaPacket packet = parsePacket(tanitaText);

            Reading item = new Reading();
            item.setPersonId(source.getPersonId());
            item.setSensorId(source.getSensorId());
            item.setManual(false);

            // The reading is flagged as matching when the scale's PN value equals the profile type
            // of the source device.
            item.setMatchesDevice(packet.personalNo == source.getProfileType());

            item.setReading1(packet.weight);
            item.setUnit1(packet.weightUnit);
            item.setReading5(String.valueOf(packet.bodyType));
            item.setReading6(String.valueOf(packet.gender));
            item.setReading7(String.valueOf(packet.age));
            // String.valueOf on a missing text field yields the string "null" rather than an empty
            // value.
            item.setReading8(String.valueOf(packet.height));
            item.setUnit5(packet.heightUnit);
            item.setReading10(String.valueOf(packet.activityLevel));
            item.setReading11(String.valueOf(packet.totalBodyFat));
            item.setReading12(String.valueOf(packet.totalBodyWater));
            item.setReading13(String.valueOf(packet.muscleMass));
            item.setReading14(String.valueOf(packet.physiqueRating));
            item.setReading15(String.valueOf(packet.dailyCaloryIntake));
            item.setReading16(String.valueOf(packet.metabolicAge));
            item.setReading17(String.valueOf(packet.boneMass));
            item.setReading18(String.valueOf(packet.visceralFatRating));

            item.setNote("");

            Calendar cal = Calendar.getInstance();
            item.setDateTime(cal);

            readings.add(item);
        }
        catch (Exception ex)
        {
            // A NumberFormatException from a non-numeric field lands here, and no reading is
            // returned for that packet.
            Log.e("MFC", "TanitaParser:TanitaParser(): ", ex);
        }

        // Runs after both success and failure, so a malformed packet is discarded instead of
        // blocking later ones.
        buffer = new byte[0];

        return readings;
	}

    private static TanitaPacket parsePacket(String tanitaText)
    {
        TanitaPacket packet = new TanitaPacket();

        // the packet is a comma separated list of key,value pairs
        HashMap map = new HashMap();
        String[] lines = tanitaText.split(",");
        // Stopping at length - 1 keeps idx + 1 in range, so a trailing key with no value is
        // ignored. Example: "MO,X,PN,2" splits into four tokens, giving MO→X and PN→2.
        for(int idx = 0; idx < lines.length - 1; idx += 2)
        {
            // When a key appears twice, the first value is kept.
            if (!map.containsKey(lines[idx]))
            {
                map.put(lines[idx], lines[idx + 1]);
            }
        }

        if (map.containsKey("MO"))
        {
            packet.modelNo = (String) map.get("MO");
        }

        if (map.containsKey("PN"))
        {
            packet.personalNo = Integer.parseInt((String)map.get("PN"));
        }

        if (map.containsKey("Bt"))
        {
            packet.bodyType = Integer.parseInt((String)map.get("Bt"));
        }

        if (map.containsKey("GE"))
        {
            packet.gender = Integer.parseInt((String)map.get("GE"));
        }

        if (map.containsKey("AG"))
        {
            packet.age = Integer.parseInt((String)map.get("AG"));
        }

        if (map.containsKey("Hm"))
        {
            packet.height = (String)map.get("Hm");
            packet.heightUnit = 0;
        }

        // Checked after Hm, so if both keys appear, the Hf value and unit 1 replace the Hm ones.
        if (map.containsKey("Hf"))
        {
            packet.height = (String)map.get("Hf");
            packet.heightUnit = 1;
        }


        if (map.containsKey("AL"))
        {
            packet.activityLevel = Integer.parseInt((String)map.get("AL"));
        }

        if (map.containsKey("Wk"))
        {
            packet.weight = (String)map.get("Wk");
            packet.weightUnit = 0;
        }

        if (map.containsKey("Wp"))
        {
            packet.weight = (String)map.get("Wp");
            packet.weightUnit = 1;
        }

        // Weight keys are checked as Wk, then Wp, then Ws, so the last one present sets both the
        // weight and its unit.
        if (map.containsKey("Ws"))
        {
            packet.weight = (String)map.get("Ws");
            packet.weightUnit = 2;
        }

        if (map.containsKey("FW"))
        {
            packet.totalBodyFat = Double.parseDouble((String)map.get("FW"));
        }

        if (map.containsKey("ww"))
        {
            packet.totalBodyWater = Double.parseDouble((String)map.get("ww"));
        }

        if (map.containsKey("mW"))
        {
            packet.muscleMass = (String)map.get("mW");
            // Must come after the weight keys so that the unit copied here is the final weight
            // unit; the bone mass step below relies on the same order.
            packet.muscleMassUnit = packet.weightUnit;
        }

        if (map.containsKey("PR"))
        {
            packet.physiqueRating = (String)map.get("PR");
        }

        if (map.containsKey("rD"))
        {
            packet.dailyCaloryIntake = Integer.parseInt((String)map.get("rD"));
        }

        if (map.containsKey("rA"))
        {
            packet.metabolicAge = Integer.parseInt((String)map.get("rA"));
        }

        if (map.containsKey("bW"))
        {
            packet.boneMass = (String)map.get("bW");
            packet.boneMassUnit = packet.weightUnit;
        }

        if (map.containsKey("IF"))
        {
            packet.visceralFatRating = Integer.parseInt((String)map.get("IF"));
        }

        return packet;
    }
}
