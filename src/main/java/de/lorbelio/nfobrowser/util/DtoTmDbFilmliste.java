package de.lorbelio.nfobrowser.util;

/**
 *
 * Liste mit den relevanten Daten
 */
public class DtoTmDbFilmliste {

	public DtoTmDbFilmliste() {
		super();
	}
	/**
	 * All fields start null and are set directly by callers; there are no setters.
	 */
	public String titel = null;
	public String id = null;
	public String jahr = null;
	
}
