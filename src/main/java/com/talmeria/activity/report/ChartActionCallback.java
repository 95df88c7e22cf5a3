/*
 * Builds the contextual action bar for a ReportChart and opens a dialog for each of its items.
 * onCreateActionMode adds three always-shown items with ids 105, 106 and 107. onActionItemClicked
 * turns the clicked id into a dialog shown on chart.fragmentManager and passes that id to the
 * dialog's constructor. Both date dialogs are seeded from chart.startTime or chart.endTime. The
 * third dialog offers chart.graphOptions as a single choice.
 */
package com.talmeria.activity.report;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.gui.DateTimeDialogFragment;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.myfitnesscompanion.R;

import java.util.Calendar;

final class ChartActionCallback
    implements ActionMode.Callback
{
    final ReportChart chart;

    private ChartActionCallback(ReportChart chart)
    {
        this.chart = chart;
    }

    /**
     * The byte argument is never read; this only forwards to the private constructor.
     */
    ChartActionCallback(ReportChart chart, byte ignored)
    {
        this(chart);
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        menu.add(0, 105, 0, R.string.start_date)
            .setIcon(R.drawable.menu_today)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 106, 0, R.string.end_date)
            .setIcon(R.drawable.menu_today)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        menu.add(0, 107, 0, R.string.refine_search)
            .setIcon(R.drawable.menu_filter)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Returning false reports that the menu was not changed, because nothing is re-prepared
        // after creation.
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // A new Calendar is made per click; the date cases replace its current time with the
        // chart's millisecond value before handing it over.
        Calendar cal = Calendar.getInstance(); 
        switch (item.getItemId())
        {
            case 105:
                cal.setTimeInMillis(chart.startTime);
                DateTimeDialogFragment dialog =
                    new DateTimeDialogFragment(105, chart.getString(R.string.start_date), cal);
                // Both date dialogs use the same "datePicker" tag, so only the id passed to the
                // constructor tells them apart.
                dialog.show(chart.fragmentManager, "datePicker");

                break;
            case 106:
                cal.setTimeInMillis(chart.endTime);
                DateTimeDialogFragment dialog2 =
                    new DateTimeDialogFragment(106, chart.getString(R.string.end_date), cal);
                dialog2.show(chart.fragmentManager, "datePicker");

                break;
            case 107:         
                // The item id passed here is always 107, because only that case reaches this line.
                new SingleChoiceDialogFragment(item.getItemId(), chart.getString(R.string.select), chart.graphOptions, -1).show(
                    chart.fragmentManager, "fragment_select");

                break;
            default:
                break;
        }

        // True is returned for every id, including ids this callback never added.
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode)
    {}
}
