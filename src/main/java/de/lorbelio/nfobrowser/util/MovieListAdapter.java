/*
 * Keeps two lists: mAlle is the caller's list by reference, and mGefiltert is a copy rebuilt from
 * it on every notifyDataSetChanged using the lower-case search mSuche. The Filter only passes the
 * search text to publishResults, which stores it and triggers that rebuild, so all row access
 * reads mGefiltert.
 */
package de.lorbelio.nfobrowser.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.lorbelio.nfobrowser.sql.Movie;

import java.util.ArrayList;

/**
 * Text rows (Movie.toString: title and year, separators as spaces) over the caller's list, which
 * the caller refills in place. The filter keeps the rows whose text contains the search, ignoring
 * case; it is applied again on every notifyDataSetChanged, so a refill stays filtered.
 */
public class MovieListAdapter<T extends Movie> extends BaseAdapter implements Filterable {

  private LayoutInflater mInflater;
  private ArrayList<T> mAlle;
  private ArrayList<T> mGefiltert;
  private String mSuche = "";

  /**
   * The rows are android's simple_list_item_1; resource is not a row layout (MyListActivity
   * passes its screen layout) and is not used.
   */
  public MovieListAdapter(Context context, int resource, ArrayList<T> liste) {
    mInflater = LayoutInflater.from(context);
    mAlle = liste;
    // The copy starts unfiltered, which matches the empty mSuche until the first notify.
    mGefiltert = new ArrayList<T>(liste);
  }

  /**
   * The rows as shown now, i.e. after the search filter if one is set.
   */
  public ArrayList<T> getAktuelleGgfGefilterteList() {
    // Returns a copy so the caller can keep it while later rebuilds replace mGefiltert.
    return new ArrayList<T>(mGefiltert);
  }

  @Override
  public void notifyDataSetChanged() {
    mGefiltert = new ArrayList<T>();
    for (T movie : mAlle) {
      // mSuche is already lower case, and the empty search is contained in every text, so with no
      // search every row passes.
      if (movie.toString().toLowerCase().contains(mSuche))
        mGefiltert.add(movie);
    }
    super.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mGefiltert.size();
  }

  @Override
  public T getItem(int position) {
    return mGefiltert.get(position);
  }

  @Override
  public long getItemId(int position) {
    return mGefiltert.get(position).id;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null)
      convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    ((TextView) convertView).setText(mGefiltert.get(position).toString());
    return convertView;
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence suche) {
        // Only carries the search over; the rows are picked on the UI thread, where the caller
        // also refills its list.
        FilterResults results = new FilterResults();
        // A null search becomes the empty string, which clears the filter.
        results.values = suche == null ? "" : suche.toString().toLowerCase();
        return results;
      }

      @Override
      protected void publishResults(CharSequence suche, FilterResults results) {
        mSuche = (String) results.values;
        notifyDataSetChanged();
      }
    };
  }
}
