/*
 * Turns each dot, comma, hyphen, underscore and slash of a title into a space, one space per
 * character, so a run such as "a..b" keeps two spaces.
 */
package de.lorbelio.nfobrowser.util;

import java.util.regex.Pattern;

public class StringUtil {

  /**
   * The separators of a folder-style title, the same set Movie.toString replaces.
   */
  private static final Pattern pattern = Pattern.compile("[\\.,\\-_/]");

  /**
   * "The.Big_Lebowski-1998" gives "The Big Lebowski 1998"; null gives "".
   */
  public static String replaceToSpace(String text) {
    if (text == null)
      return "";
    return pattern.matcher(text).replaceAll(" ");
  }
}
