/*
 * Holds the values decoded from one comma-separated scale message. TanitaParser.parsePacket writes
 * the package-private fields directly and leaves any field whose key is missing at its default of
 * 0 or null. Size-like values stay as the received text, while unit fields hold small codes chosen
 * by which key carried the value.
 */
package com.talmeria.sensors.tanita;

public final class TanitaPacket
{
    String modelNo;
    int personalNo;
    int bodyType;
    int gender;
    int age;
    String height;
    /**
     * 0 when height came under key Hm, 1 when it came under Hf.
     */
    int heightUnit;
    int activityLevel;
    String weight;
    /**
     * 0 for key Wk, 1 for Wp, 2 for Ws; when several are present, the key checked last wins.
     */
    int weightUnit;
    double totalBodyFat;
    double totalBodyWater;
    String muscleMass;
    /**
     * Copied from weightUnit at parse time, so it follows whichever weight key was present.
     */
    int muscleMassUnit;
    String physiqueRating;
    int dailyCaloryIntake;
    int metabolicAge;
    String boneMass;
    int boneMassUnit;
    int visceralFatRating;

    @Override
    public final String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("TANITA packet================================" + "\n");
        buf.append("modelNo = " + modelNo + "\n");
        buf.append("personalNo = " + personalNo + "\n");
        buf.append("gender = " + gender + "\n");
        buf.append("age = " + age + "\n");
        buf.append("height = " + height + "\n");
        buf.append("heightUnit = " + heightUnit + "\n");
        buf.append("activityLevel = " + activityLevel + "\n");
        buf.append("weight = " + weight + "\n");
        buf.append("weightUnit = " + weightUnit + "\n");
        buf.append("totalBodyFat = " + totalBodyFat + "\n");
        buf.append("totalBodyWater = " + totalBodyWater + "\n");
        buf.append("muscleMass = " + muscleMass + "\n");
        buf.append("muscleMassUnit = " + muscleMassUnit + "\n");
        buf.append("physiqueRating = " + physiqueRating + "\n");
        buf.append("dailyCaloryIntake = " + dailyCaloryIntake + "\n");
        buf.append("metabolicAge = " + metabolicAge + "\n");
        buf.append("boneMass = " + boneMass + "\n");
        buf.append("boneMassUnit = " + boneMassUnit + "\n");
        buf.append("visceralFatRating = " + visceralFatRating + "\n");
        buf.append("=======================================" + "\n");

        return buf.toString();
    }
}
