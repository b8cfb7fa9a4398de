/*
 * Orders strings containing '/' before those without, then alphabetically ignoring case, e.g.
 * "b/x" precedes "a"; a null string sorts last.
 */
package de.lorbelio.nfobrowser.util;

import java.util.Comparator;

public class FileStringComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		if(s1 == null)
			return 1;
		if(s2 == null)
			return -1;
		boolean s1Contains = s1.contains("/");
		boolean s2Contains = s2.contains("/");
		
		if(s1Contains && !s2Contains)
			return -1;
		if(s2Contains && !s1Contains)
			return 1;
		return s1.compareToIgnoreCase(s2);
	}

}
