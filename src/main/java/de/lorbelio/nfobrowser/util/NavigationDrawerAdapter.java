/*
 * Supplies navigation drawer rows, each an icon, a title and a menu item ID, to a list view. The
 * constructor fills a fixed list from where: "ALL" gives 17 rows starting with a blank one, "LEFT"
 * gives 8, and any other value, null included, leaves the list empty, so getCount returns 0.
 * getView inflates navigation_drawer_list_item only when no view is passed in for reuse, keeps its
 * two child views in a tag holder, and fills them from the entry at that position. Callers read
 * the menu ID through getItem.
 */
package de.lorbelio.nfobrowser.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorbelio.nfobrowser.R;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<NavDrawerLineEntry> mListeNavDrawerEntries = null;

    public NavigationDrawerAdapter(Context context, String where
    ) {
        mInflater = LayoutInflater.from(context);
        mListeNavDrawerEntries = new ArrayList<NavDrawerLineEntry>();

        if ("ALL".equals(where)) {
            // The blank first row has icon resource 0 and an empty title, but it still carries
            // menu_home, the same ID as the Home row after it.
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(0, "", R.id.menu_home)); // empty first row
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_home_grey600_48dp, "Home", R.id.menu_home));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_apps_grey600_48dp, "Grid", R.id.menu_grid));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_list_grey600_48dp, "List", R.id.menu_rv_liste));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_reorder_grey600_48dp, "Text List", R.id.menu_liste));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_filter_list_grey600_48dp, "Genres", R.id.menu_genre));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_view_carousel_grey600_48dp, "Last Movie", R.id.menu_cards));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_history_grey600_48dp, "History", R.id.menu_history_liste));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_group_grey600_48dp, "Actors", R.id.menu_actors_liste));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_folder_open_grey600_48dp, "File Browser", R.id.menu_filebrowser));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_open_with_grey600_48dp, "Control", R.id.menu_steuerung));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(android.R.drawable.ic_menu_preferences, "Settings", R.id.menu_settings));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_settings_backup_restore_grey600_48dp, "Scan", R.id.menu_scannas));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_wifi_tethering_grey600_48dp, "UPnP", R.id.menu_upnp));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_help_grey600_48dp, "Help", R.id.menu_help));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_info_grey600_48dp, "Info", R.id.menu_info));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_help_grey600_48dp, "Changes", R.id.menu_changelog));
        } else if ("LEFT".equals(where)) {
            // A shorter set that leaves out Home, File Browser, Settings, Scan, UPnP, Help, Info
            // and Changes, and puts Actors before Last Movie.
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_apps_grey600_48dp, "Grid", R.id.menu_grid));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_list_grey600_48dp, "List", R.id.menu_rv_liste));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_reorder_grey600_48dp, "Text List", R.id.menu_liste));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_filter_list_grey600_48dp, "Genres", R.id.menu_genre));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_group_grey600_48dp, "Actors", R.id.menu_actors_liste));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_view_carousel_grey600_48dp, "Last Movie", R.id.menu_cards));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_history_grey600_48dp, "History", R.id.menu_history_liste));
            mListeNavDrawerEntries.add(new NavDrawerLineEntry(R.drawable.ic_open_with_grey600_48dp, "Control", R.id.menu_steuerung));
        }
    }

    @Override
    public int getCount() {
        return (mListeNavDrawerEntries.size());
    }

    @Override
    public Object getItem(int position) {
        // Returns a NavDrawerLineEntry; position must lie between 0 and getCount() minus 1, or
        // ArrayList.get throws.
        return (mListeNavDrawerEntries.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the position, not the entry's menu ID.
        return (position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            // With a null root, the layout_ attributes on the item layout's root element are
            // ignored.
            convertView = mInflater.inflate(R.layout.navigation_drawer_list_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text43);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon43);
            convertView.setTag(holder);
        } else {
            // A reused view carries the holder stored by setTag above, so the lookups by ID are
            // skipped.
            holder = (ViewHolder) convertView.getTag();
        }
        // Both views are set on every call, because a reused view still shows the text and icon of
        // its previous row.
        holder.text.setText(mListeNavDrawerEntries.get(position).titel);
        holder.icon.setImageResource(mListeNavDrawerEntries.get(position).resID);
        return convertView;
    }

    /**
     * Holds the two child views of a row and is stored as that row's tag.
     */
    static class ViewHolder {
        TextView text;
        ImageView icon;
    }

    /**
     * An inner, non-static class, so entries are created through an adapter instance; ID holds the
     * menu item ID the row stands for.
     */
    public class NavDrawerLineEntry {
        public int resID = 0;
        public String titel = "";
        public int ID = 0;

        public NavDrawerLineEntry(int resID, String titel, int ID) {
            this.resID = resID;
            this.titel = titel;
            this.ID = ID;
        }
    }
}
