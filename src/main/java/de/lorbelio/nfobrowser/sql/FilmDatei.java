/*
 * Plain record for one FILMDATEI row: a file name linked through fk to a movie id.
 */
package de.lorbelio.nfobrowser.sql;

public class FilmDatei {
    public long id;
    public long fk; 
    public String filmDatei;
}
