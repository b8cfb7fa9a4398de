/*
 * Lists MovieHistory entries as one text row each through ArrayAdapter, which reads the caller's
 * list by reference, so refilling that list and then notifying updates the rows.
 */
package de.lorbelio.nfobrowser.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.lorbelio.nfobrowser.sql.MovieHistory;

import java.util.ArrayList;

/**
 * One text row per history entry (MovieHistory.toString: title, path and file) over the caller's
 * list, which the caller refills in place before notifyDataSetChanged.
 */
public class MovieHistoryListAdapter extends ArrayAdapter<MovieHistory> {

  /**
   * The rows are android's simple_list_item_1; resource is not a row layout (the activity passes
   * its screen layout) and is not used.
   */
  public MovieHistoryListAdapter(Context context, int resource, ArrayList<MovieHistory> liste) {
    super(context, android.R.layout.simple_list_item_1, liste);
  }
}
