/*
 * Turns a tap in the help list into a playVideo call on the SelectionHelp activity. List positions
 * 0 through 4 each map to their own fixed identifier string, and any other position passes the
 * empty string that topicId starts with.
 */
package com.talmeria.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the help item selected in the list.
 */
final class SelectionHelpItemListener
  implements AdapterView.OnItemClickListener {

    final SelectionHelp help;

    /*package*/ SelectionHelpItemListener(final SelectionHelp help) {
        super();

        this.help = help;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position,
      final long id) {

        // The help item to open
        String topicId = "";

        // Only the row position picks the identifier; the row view and the id are not used.
        switch(position) {
            case 0:
                topicId = "BrX39UlGq2U";
                break;

            case 1:
                topicId = "QFoWLkl8CHw";
                break;

            case 2:
                topicId = "Uhbnu1HVIDA";
                break;

            case 3:
                topicId = "1ffvw93fsIU";
                break;

            case 4:
                topicId = "-UfZ9IKmgRQ";
                break;
        }

        help.playVideo(topicId);
    }
}
