/*
 * Plain record for one GENRE row: a genre name linked through fk to a movie id.
 */
package de.lorbelio.nfobrowser.sql;

public class Genre {
    public long id;
    public long fk;
    public String genre;
}
