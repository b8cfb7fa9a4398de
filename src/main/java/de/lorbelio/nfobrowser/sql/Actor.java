/*
 * Plain record for one ACTOR row; fk holds the movie id it belongs to, and toString returns just
 * the name, so lists display actor names.
 */
package de.lorbelio.nfobrowser.sql;

import android.support.annotation.Nullable;

public class Actor {
    public long id;
    public long fk;
    public String name;
    public String role;
    @Nullable public String tmdbid=null;
    public boolean hasThumb=false;
    @Nullable public String thumb=null;

    @Override
    public String toString () {
        return name;
    }
}
