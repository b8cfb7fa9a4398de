/*
 * Shows the movie list kept in GlobalMovie as RecyclerView rows: title and year, genres fetched
 * per movie from the genre database, rating and certification, and a thumbnail from the picture
 * folder set in the preferences. The adapter holds no list of its own, since getItemCount and
 * onBindViewHolder read GlobalMovie.getAktuelleMoviesList() on every call, and filter replaces
 * that list and then calls notifyDataSetChanged. The constructor fixes the thumbnail sample size
 * and the picture folder once.
 */
package de.lorbelio.nfobrowser.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.MovieDetailsActivity;
import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.R;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;

import java.util.ArrayList;

public class MovieRvAdapter extends RecyclerView.Adapter<MovieRvAdapter.ViewHolder> {

    private Activity mActivity = null;
    private int mInSampleSize = 1;
    /**
     * Byte thresholds read only by the constructor to choose mInSampleSize.
     */
    long m4=4000000L, m2=2000000L, m1 = 1000000L;

    String folder = null;

    public MovieRvAdapter(Activity activity) {
        this.mActivity = activity;
        long biggestThumb = Util.loadBiggestThumbInBytes(mActivity);
        // Picks a decode sample size from the largest thumbnail in bytes: above 4,000,000 gives
        // 16, above 2,000,000 gives 8, above 1,000,000 gives 4, above 1 gives 2, and 0 or 1 gives
        // 1. For example, 1,500,000 bytes gives 4.
        if (biggestThumb > m4)
            mInSampleSize = 16;
        else if (biggestThumb > m2)
            mInSampleSize = 8;
        else if (biggestThumb > m1)
            mInSampleSize = 4;
        else if (biggestThumb > 1L)
            mInSampleSize = 2;
        else
            mInSampleSize = 1;

        // Read only here, so a changed picture folder preference takes effect only in a new
        // adapter; the trailing slash lets a file name be appended directly.
        folder = MyPreferenceActivity.getMemForPics(mActivity)+"/";
    }

    /**
     * Holds the four views found once in an inflated rv_item row, so each bind reuses them instead
     * of searching the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView viewMovieTitle;
        public ImageView imageView;
        public TextView viewGenres;
        public TextView viewFullPath;

        public ViewHolder(View itemView) {
            super(itemView);

            viewMovieTitle = (TextView) itemView.findViewById(R.id.text43);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            viewGenres = (TextView) itemView.findViewById(R.id.genres);
            viewFullPath = (TextView) itemView.findViewById(R.id.text_movie_fullpath);
        }
    }

    @Override
    public MovieRvAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params, while
        // RecyclerView adds the row itself.
        View movieRow = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_item, parent, false);
        return new ViewHolder(movieRow);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // getItemCount returns 0 for a null list, so this runs only when the list exists, though
        // an entry may still be null.
        final Movie movie = GlobalMovie.getAktuelleMoviesList().get(position);
        ImageView imageView = holder.imageView;

        if (movie != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The details screen finds its movie through this stored position, because the
                    // intent carries no extras.
                    GlobalMovie.setAktuellePosition(position);
                    Intent intent = new Intent(mActivity, MovieDetailsActivity.class);
                    mActivity.startActivity(intent);
                }
            });
            TextView viewMovieTitle = holder.viewMovieTitle;
            if (Util.isEmpty(movie.year))
                viewMovieTitle.setText(movie.title);
            else
                viewMovieTitle.setText(movie.title + " (" + movie.year + ")");

            // Resetting first keeps repeated binds of the same Movie from appending its genres
            // twice, and the result is written into the shared Movie object. Each name is followed
            // by a space, so Drama and Comedy give "Drama Comedy ".
            movie.genre = "";
            ArrayList<Genre> list = GlobalMovie.getGenreDb().getGenresByMovieId(movie.id);
            {
                for (Genre g : list) {
                    movie.genre += g.genre + " ";
                }
            }
            holder.viewGenres.setText(Util.getString(movie.genre));

            // Stays empty when neither rating nor certification is set; with both, the rating line
            // ends in a newline and certification follows.
            String showInfo = "";
            if (!Util.isEmpty(movie.rating))
                showInfo += "Rating " + movie.rating + "\n";
            if (!Util.isEmpty(movie.mpa))
                showInfo += "Certification " + movie.mpa;
            holder.viewFullPath.setText(showInfo);

            // Every slash becomes a dot and jpg is appended with no separator, so "/nas/Film/"
            // gives ".nas.Film.jpg" inside folder.
            String picFile = movie.fullpath.replaceAll("/", ".") + "jpg";
            String picPath = folder+picFile;

            // A sample size of 1 loads through Drawable.createFromPath, which applies no sample
            // size; a missing or unreadable file shows the launcher icon.
            if (mInSampleSize == 1) {
                Drawable d = Drawable.createFromPath(picPath);
                if (d != null)
                    imageView.setImageDrawable(d);
                else
                    imageView.setImageResource(R.drawable.ic_launcher_medium);
            } else {
                // inSampleSize shrinks each side by that factor, so 8 decodes about one
                // sixty-fourth of the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = mInSampleSize;
                Bitmap bitmap = BitmapFactory.decodeFile(picPath, options);
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
                else
                    imageView.setImageResource(R.drawable.ic_launcher_medium);
            }
        }
        else // no movie info
            imageView.setImageResource(R.drawable.ic_launcher_medium);
    }

    @Override
    public int getItemCount() {
        if (GlobalMovie.getAktuelleMoviesList() == null)
            return 0;
        return GlobalMovie.getAktuelleMoviesList().size();
    }

    /**
     * Rebuilds the current list from the movie database with the saved sort order. A selection
     * filter wins over a selected genre, and with neither set all movies load. A non-null query
     * then keeps only titles that contain it, ignoring case, and an empty query keeps all.
     */
    public void filter(String query) {
        int sortOrder = MyPreferenceActivity.getSortOrder(mActivity);
        String genre = GlobalMovie.getSelectedGenre();
        String sel = GlobalMovie.getSelectionFilter();
        // selection filter
        if (sel != null)
            GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getFiltertMovies(sortOrder, sel));
            // genre filter
        else if (genre != null)
            GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getMoviesByGenre(genre, sortOrder));
        // all movies
        else
            GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getAllMovies(sortOrder));

        // filter with search sequence
        if (query != null) {
            query = query.toLowerCase();
            // The copy becomes the current list before removals, so they change what the adapter
            // shows but not the list the database call returned.
            ArrayList<Movie> mList = new ArrayList<Movie>(GlobalMovie.getAktuelleMoviesList()); // the genre list is the helper's cache
            GlobalMovie.setAktuelleMoviesList(mList);
            // Walking from the end keeps the indices not yet visited valid after a removal.
            for (int i = mList.size() - 1; i >= 0; i--) {
                Movie mov = mList.get(i);
                if (!mov.title.toLowerCase().contains(query))
                    mList.remove(mov);
            }
        }
        // Called on every path, because the list was replaced wholesale.
        notifyDataSetChanged();
    }
}
