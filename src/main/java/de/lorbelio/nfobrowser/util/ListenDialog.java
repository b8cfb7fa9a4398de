/*
 * Builds, but neither shows nor wires, a plain list dialog; the caller finishes the returned
 * builder with its own item listener and shows it.
 */
package de.lorbelio.nfobrowser.util;

import android.app.Activity;
import android.app.AlertDialog;

public class ListenDialog {

  /**
   * A list dialog with this title (none when empty) and these entries. A tap only closes it
   * until the caller sets its own listener with setItems; the caller shows it.
   */
  public static AlertDialog.Builder abfrage(Activity activity, String titel, String[] items) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(titel);
    builder.setItems(items, null);
    return builder;
  }
}
