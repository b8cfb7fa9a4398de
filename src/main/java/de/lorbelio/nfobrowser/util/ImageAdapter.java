/*
 * Serves grid cells that read GlobalMovie's shared list on every call, so filter only has to
 * replace that list and notify the grid. getView reuses an ImageView, finds the cover by a name
 * derived from the movie's path, and decodes it in two passes sized to the cell width. The cell
 * width and the picture folder are read once in the constructor, so a later change to either takes
 * a new adapter.
 */
package de.lorbelio.nfobrowser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.R;
import de.lorbelio.nfobrowser.sql.Movie;

import java.util.ArrayList;

/**
 * Grid cells over GlobalMovie's current list, so a grid position is a position in that list. Each
 * cell shows the cached cover, or the launcher icon when there is none.
 */
public class ImageAdapter extends BaseAdapter {

  private Context mContext;
  private String folder;
  /**
   * Set by GridActivity before the adapter is built; cells are 2:3 like a poster.
   */
  private int mBreite;

  public ImageAdapter(Context c) {
    mContext = c;
    folder = MyPreferenceActivity.getMemForPics(c) + "/";
    mBreite = GlobalMovie.getGrafikWidth();
  }

  @Override
  public int getCount() {
    if (GlobalMovie.getAktuelleMoviesList() == null)
      return 0;
    return GlobalMovie.getAktuelleMoviesList().size();
  }

  @Override
  public Object getItem(int position) {
    // Assumes the list is set; with a null list getCount returns 0, so the grid does not ask for
    // items.
    return GlobalMovie.getAktuelleMoviesList().get(position);
  }

  @Override
  public long getItemId(int position) {
    return GlobalMovie.getAktuelleMoviesList().get(position).id;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageView imageView;
    if (convertView instanceof ImageView) {
      imageView = (ImageView) convertView;
    } else {
      imageView = new ImageView(mContext);
      // A width of 0 means the grid width is not known yet: the cell then keeps the grid's default
      // size rather than a zero-sized one.
      if (mBreite > 0)
        imageView.setLayoutParams(new AbsListView.LayoutParams(mBreite, mBreite * 3 / 2));
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    Movie movie = GlobalMovie.getAktuelleMoviesList().get(position);
    // Same file name as ReadSmb writes: every "/" becomes "." and "jpg" is appended.
    String pfad = folder + movie.fullpath.replace("/", ".") + "jpg";

    // Reads the size first, then decodes at about the cell width to save memory.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(pfad, options);
    options.inJustDecodeBounds = false;
    // inSampleSize is an integer ratio, e.g. a 1000-pixel-wide cover in a 300-pixel cell gives 3,
    // which the decoder may round down to a power of two; covers no wider than the cell are
    // decoded at full size.
    if (mBreite > 0 && options.outWidth > mBreite)
      options.inSampleSize = options.outWidth / mBreite;
    // outWidth is not positive when the bounds pass could not read the file, so a missing cover
    // skips the second decode and falls back to the launcher icon.
    Bitmap bitmap = options.outWidth > 0 ? BitmapFactory.decodeFile(pfad, options) : null;
    if (bitmap != null)
      imageView.setImageBitmap(bitmap);
    else
      imageView.setImageResource(R.drawable.ic_launcher_medium);
    return imageView;
  }

  /**
   * Reloads the list from the database (selection filter before genre, else all movies) and keeps
   * the titles that contain the query, ignoring case; null keeps everything.
   */
  public void filter(String query) {
    int sortOrder = MyPreferenceActivity.getSortOrder(mContext);
    String genre = GlobalMovie.getSelectedGenre();
    String sel = GlobalMovie.getSelectionFilter();
    ArrayList<Movie> mList;
    // The selection filter wins: when both it and a genre are set, the genre is ignored.
    if (sel != null)
      mList = GlobalMovie.getMovieDb().getFiltertMovies(sortOrder, sel);
    else if (genre != null)
      mList = GlobalMovie.getMovieDb().getMoviesByGenre(genre, sortOrder);
    else
      mList = GlobalMovie.getMovieDb().getAllMovies(sortOrder);

    if (query != null) {
      // A copy, because getMoviesByGenre hands out its cached list.
      mList = new ArrayList<Movie>(mList);
      query = query.toLowerCase();
      // Walks backwards so that remove(i) does not shift entries not yet checked; movies with a
      // null title are dropped too.
      for (int i = mList.size() - 1; i >= 0; i--) {
        if (mList.get(i).title == null || !mList.get(i).title.toLowerCase().contains(query))
          mList.remove(i);
      }
    }
    GlobalMovie.setAktuelleMoviesList(mList);
    notifyDataSetChanged();
  }
}
