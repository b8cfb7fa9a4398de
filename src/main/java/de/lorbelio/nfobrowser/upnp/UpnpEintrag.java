/*
 * Holds an id and display name pair; the entry displays as its name and sorts by name, ignoring
 * case.
 */
package de.lorbelio.nfobrowser.upnp;

import java.io.Serializable;

public class UpnpEintrag implements Comparable<UpnpEintrag>, Serializable {
	private static final long serialVersionUID = -7863340914882483545L;
	public String name = null;
	public String id = null;
	public UpnpEintrag(String id, String name) {
		this.id = id;
		this.name = name;
		
	}
	@Override
	public String toString() {
		
		return name;
	}
	
	/**
	 * Null names and a null argument sort after any named entry, and two null names compare equal.
	 */
	public int compareTo(UpnpEintrag eintrag) {
		if(this.name == null)
			return eintrag != null && eintrag.name == null ? 0 : 1;
		if(eintrag == null)
			return -1;
		if(eintrag.name == null)
			return -1;
		return this.name.compareToIgnoreCase(eintrag.name);
	}
}
