/*
 * Holds one waist measurement, in meters plus a display value with its units and a label, and
 * writes it as HealthVault body-dimension XML. toXml uses a structured when element and the
 * WaistCircumference code. Unlike the blood pressure, temperature and weight records, it has no
 * fetch method and no common note and tags.
 */
package com.talmeria.healthvault;

import java.util.Calendar;

public final class WaistRecord
{
    private Calendar date;
    private double meters;
    private double displayValue;
    private String units;
    private String label;
    
    public static String typeId = "dd710b31-2b6f-45bd-9552-253562b9a7c1";

    public WaistRecord(Calendar date, double meters, double displayValue,
                           String units, String label)
    {
        this.date = date;
        this.meters = meters;
        this.displayValue = displayValue;
        this.units = units;
        this.label = label;
    }
    
    /**
     * date must be non-null. label and units are inserted without escaping, and meters and
     * displayValue print as Java doubles, so 0.85 stays 0.85 and 1 becomes 1.0.
     */
    public final String toXml()
    {
        StringBuilder builder = new StringBuilder(256);

        builder.append("<body-dimension><when><structured><date><y>");
        builder.append(date.get(Calendar.YEAR));
        builder.append("</y><m>");
        // Adds 1 because Calendar months start at 0, so December (11) becomes 12.
        builder.append(date.get(Calendar.MONTH)+1);
        builder.append("</m><d>");
        builder.append(date.get(Calendar.DAY_OF_MONTH));
        builder.append("</d></date><time><h>");
        builder.append(date.get(Calendar.HOUR_OF_DAY));
        builder.append("</h><m>");
        builder.append(date.get(Calendar.MINUTE));
        builder.append("</m><s>");
        builder.append(date.get(Calendar.SECOND));
        builder.append("</s></time></structured></when>");
        builder.append("<measurement-name><text>");
        builder.append(label);
        builder.append("</text><code><value>");
        builder.append("WaistCircumference</value><family>wc</family>");
        builder.append("<type>body-dimension-measurement-names</type>");
        builder.append("<version>1</version></code></measurement-name>");
        builder.append("<value><m>");
        builder.append(meters);
        builder.append("</m><display units=\"");
        builder.append(units);
        builder.append("\">");
        builder.append(displayValue);
        builder.append("</display></value>");
        builder.append("</body-dimension>");

        return builder.toString();
    }
}
