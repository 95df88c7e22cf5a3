/*
 * Sorts Reading objects newest first by comparing the second argument's date-time with the
 * first's; any argument that is not a Reading throws ClassCastException.
 */
package com.talmeria.activity.report;

import com.talmeria.data.Reading;

import java.util.Comparator;

public final class ReadingDescComparator implements Comparator
{
    /*
     * Descending order
     */
    @Override
    public final int compare(Object o1, Object o2)
    {
        return ((Reading)o2).getDateTime().compareTo(((Reading)o1).getDateTime());
    }
}
