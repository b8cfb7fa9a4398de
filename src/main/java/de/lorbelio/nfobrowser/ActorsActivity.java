/*
 * Lists actors from the local database with thumbnails and lets the user open the movie an actor
 * belongs to. onCreate picks the list from intent extras: actors of one movie, actors sharing one
 * name, or all actors grouped by name. The list, the adapter and two mode flags are static, so the
 * static row adapter shares them and they outlive one activity instance. A click resolves the
 * actor from the filtered adapter or the list, and can first fetch a missing thumbnail in a
 * background task. It then either narrows the list to same-named actors or opens
 * MovieDetailsActivity on that actor's movie.
 */
package de.lorbelio.nfobrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.sql.Actor;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.ListenDialog;
import de.lorbelio.nfobrowser.util.LoadMovieFromTmDb;
import de.lorbelio.nfobrowser.util.Util;

import java.util.ArrayList;

public class ActorsActivity extends ParentActivity {

    /**
     * Also replaced by onQueryTextChange when the search text is cleared, so read it through this
     * field instead of keeping a copy of the reference.
     */
    private static EfficientAdapter<Actor> adapter;

    /**
     * Backing list for the adapter when no filter is active; warOnClick empties and refills it in
     * place. Because it is static, a list left by an earlier instance is kept when no extras
     * select another one.
     */
    private static ArrayList<Actor> listActors;

    private View mZeilenView = null;


    /**
     * Selection mode: when true, rows show name, role and movie title instead of the name alone;
     * EfficientAdapter.getView reads it.
     */
    private static boolean isAuswahl;
    /**
     * True once the list holds actors sharing one name; it stops warOnClick from narrowing again,
     * so the next click opens the movie.
     */
    private static boolean isActorByName;

    private final SearchView.OnQueryTextListener mOnQueryTextListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // An empty query installs a fresh adapter over listActors, dropping any
                    // filtered state instead of filtering with an empty string.
                    if (TextUtils.isEmpty(newText)) {
                        listView.setAdapter(adapter = new EfficientAdapter<Actor>(ActorsActivity.this, R.layout.activity_actor_list, listActors));
                    } else {
                        adapter.getFilter().filter(newText);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }
            };
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actor_list);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_actor_liste);

        listView = (ListView) findViewById(R.id.actor_liste);


        GlobalMovie.initDBs(this.getApplicationContext());

        long nMovie = GlobalMovie.getMovieDb().countMovie();
        // With no movies there is nothing a click could open, so the screen closes at once.
        if (nMovie == 0) {
            Util.toastMessageLong(this, "No Movies, please Scan for Movies!");
            finish();
            return;
        }

        // The flags are static and must be reset here, otherwise the mode of a previous instance
        // would carry over.
        ActorsActivity.isAuswahl = false;
        ActorsActivity.isActorByName = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String actorName = extras.getString("actor_name");
            if (actorName != null) {
                listActors = GlobalMovie.getActorDb().getActorsByName(actorName);
                isActorByName = true;
                isAuswahl = true;
                extras.clear();
            } else {

                // getLong yields 0 when the key is missing, so 0 takes neither branch and falls
                // through to the null check below. A positive value is a movie id and turns on
                // selection mode; a negative one asks for all actors grouped by name.
                long fk_movie = extras.getLong("fk_movie");
                if (fk_movie > 0) {
                    listActors = GlobalMovie.getActorDb().getActorsFromMovie(fk_movie);
                    isAuswahl = true;
                } else if (fk_movie < 0) {
                    listActors = GlobalMovie.getActorDb().getActorsGroupByName();
                }
            }
            extras.clear();
        }

        if (listActors == null) {
            listActors = GlobalMovie.getActorDb().getActorsGroupByName();
        }


        adapter = new EfficientAdapter<Actor>(ActorsActivity.this, R.layout.activity_actor_list, listActors);


        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                boolean isSuchfilter = false;
                // A filtered adapter reports fewer items than listActors, e.g. 3 of 40, and then
                // only the adapter's getItem maps the position to the right actor.
                int nFilter = parent.getAdapter().getCount();
                int nActors = listActors.size();
                // ist Suchfilter an?
                Actor actor;
                if (nFilter < nActors) { //nur bei Suchfilter
                    actor = adapter.getItem(position);
                    isSuchfilter = true;
                } else {
                    if (position < listActors.size()) {
                        actor = listActors.get(position);
                    } else {
                        // When the position lies beyond listActors, the name is read from the
                        // row's second child (the text view) and the first actor with that name is
                        // used.
                        mZeilenView = view;
                        LinearLayout layoutZeile = (LinearLayout) (mZeilenView);
                        TextView mTextName = (TextView) layoutZeile.getChildAt(1);

                        actor = GlobalMovie.getActorDb().getActorsByName(mTextName.getText().toString()).get(0);

                    }
                }

                // For an actor without a thumbnail, item 0 of the dialog downloads it in the
                // background and stays on this screen; item 1 continues as if a thumb existed.
                if (!actor.hasThumb) {
                    final String[] items = {"Load Thumb", "Continue"};
                    AlertDialog.Builder builder = ListenDialog.abfrage(ActorsActivity.this, "", items);
                    final Actor fActor = actor;
                    final boolean fSuchfilter = isSuchfilter;
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // The clicked row is remembered so onPostExecute can put the
                                // downloaded picture into that row's icon.
                                mZeilenView = view;
                                new CallNetworkLoadActorFromTmdb().execute(fActor);
                            } else {
                                warOnClick(fActor, fSuchfilter);
                            }
                        }
                    });
                    builder.show();
                } else {
                    warOnClick(actor, isSuchfilter);
                }
            }


        });
        listView.setTextFilterEnabled(true);

        myCreate();
    }

    /**
     * Shared end of a click. Outside by-name mode, a name that occurs more than once only narrows
     * the list to those namesakes and switches to selection mode. A unique name, or any click in
     * by-name mode, opens the details screen.
     */
    private void warOnClick(Actor actor, boolean isSuchfilter) {
        if (!ActorsActivity.isActorByName) {
            ArrayList<Actor> actorsByName = GlobalMovie.getActorDb().getActorsByName(actor.name);
            if (actorsByName.size() > 1) {
                //wenn suchfilter an ist dann zeige auswahl der gleichnamigen schauspielern
                if (isSuchfilter) {
                    // With a search filter active, the filter is cleared and the adapter is
                    // refilled directly with the namesakes.
                    listView.clearTextFilter();
                    adapter.getFilter().filter("");
                    adapter.clear();

                    adapter.addAll(actorsByName);
                }

                // listActors is refilled in place because the adapter was built over this same
                // list object; notifyDataSetChanged then redraws the rows.
                listActors.clear();
                listActors.addAll(actorsByName);
                adapter.notifyDataSetChanged();


                ActorsActivity.isAuswahl = true;
                ActorsActivity.isActorByName = true;
                return;
            }
        }
        // The details screen pages through a global movie list, so that list is rebuilt in the
        // user's sort order and positioned on the movie that actor.fk points to.
        int sortierung = MyPreferenceActivity.getSortOrder(this);
        GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getAllMovies(sortierung));
        int pos = GlobalMovie.ermittlePositionInMovieliste(actor.fk);
        GlobalMovie.setAktuellePosition(pos);
        Intent i = new Intent(this, MovieDetailsActivity.class);
        startActivity(i);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actors, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search_actor);

        final SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Typing in the search view drives the adapter filter through mOnQueryTextListener.
        searchView.setOnQueryTextListener(mOnQueryTextListener);
        searchView.setQueryHint(getString(R.string.action_bar_search));

        return true;
    }

    /**
     * Loads an actor's data from TMDb off the UI thread, then updates the remembered row's icon.
     */
    class CallNetworkLoadActorFromTmdb extends AsyncTask<Actor, Void, Void> {


        Actor cActor = null;

        @Override
        protected Void doInBackground(Actor... actor) {

            LoadMovieFromTmDb actorLoad = new LoadMovieFromTmDb();
            // Only the first argument is used, and it is kept for onPostExecute.
            cActor = actor[0];

            actorLoad.loadActor(cActor, ActorsActivity.this);
            return null;
        }


        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            if (mZeilenView != null) {
                // Any exception while updating the icon, such as a missing row child or actor
                // record, only produces a short error toast.
                try {
                    LinearLayout layoutZeile = (LinearLayout) (mZeilenView);
                    ImageView mIcon = (ImageView) layoutZeile.getChildAt(0);
                    // Reloaded from the database by id so that hasThumb reflects what loadActor
                    // stored, not the object passed in.
                    Actor actor = GlobalMovie.getActorDb().getActor(cActor.id);
                    if (actor.hasThumb) {
                        // Thumbnail file names replace spaces with dots: an actor named Jane Doe
                        // maps to Jane.Doe.jpg in the actor pictures directory.
                        String name = actor.name.replaceAll(" ", ".") + ".jpg";
                        String path = MyPreferenceActivity.getMemForActorPics(GlobalMovie.getContext()) + "/";
                        Drawable thumb = Drawable.createFromPath(path + name);
                        mIcon.setImageDrawable(thumb);
                    } else {
                        Util.toastMessage(ActorsActivity.this
                                , "No Thumb for Actor " + actor.name);
                    }

                } catch (Exception e) {
                    Util.toastMessage(ActorsActivity.this
                            , "Err loading Actor");
                }

            } else {
                Util.toastMessage(ActorsActivity.this, "No Actor Column");
            }
        }
    }

    /**
     * Row adapter over Actor objects; T is not used. Being static, it reads the activity's static
     * isAuswahl to choose the row text.
     */
    private static class EfficientAdapter<T> extends ArrayAdapter<Actor> {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context, int adapterRowResorce, ArrayList<Actor> actorlist) {
            super(context, adapterRowResorce, actorlist);
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When view is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied
            // by ListView is null.
            if (view == null) {
                // Rows use list_item_icon_text_upnp, whatever resource was passed to the
                // constructor.
                view = mInflater.inflate(R.layout.list_item_icon_text_upnp, null);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.text43);
                holder.icon = (ImageView) view.findViewById(R.id.icon43);

                view.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) view.getTag();
            }

            // Bind the data efficiently with the holder.
            Actor actor = getItem(position);

            if (!isAuswahl) {
                holder.text.setText(actor.name);
            } else {
                // Selection mode shows three lines: name, role, and the title of the movie
                // referenced by actor.fk, looked up from the database for each row bound.
                holder.text.setText(actor.name + "\nas " + actor.role + "\n" + GlobalMovie.getMovieDb().getMovie(actor.fk).title);
            }
            if (actor.hasThumb) {
                String name = actor.name.replaceAll(" ", ".") + ".jpg";
                String path = MyPreferenceActivity.getMemForActorPics(GlobalMovie.getContext()) + "/";
                Drawable thumb = Drawable.createFromPath(path + name);
                holder.icon.setImageDrawable(thumb);
            } else {
                holder.icon.setImageResource(R.drawable.ic_group_grey600_48dp);
            }

            return view;
        }

        static class ViewHolder {
            TextView text;
            ImageView icon;
        }

        /**
         * Copies the items the adapter currently exposes, which is the filtered subset when a
         * filter is active.
         */
        public ArrayList<Actor> getAktuelleGgfGefilterteList() {
            ArrayList<Actor> filterListe = new ArrayList<Actor>();
            for (int i = 0; i < this.getCount(); i++) {
                filterListe.add(this.getItem(i));
            }
            return filterListe;
        }
    }
}
