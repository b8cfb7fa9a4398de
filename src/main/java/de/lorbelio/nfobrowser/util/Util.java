/*
 * Utility class for the app's UI actions: playing, sharing and copying movie files, plus UPnP
 * control of a content server and a renderer. A movie is addressed by a NAS path, and the class
 * either hands that path to an Android intent, to BoxeeRpcJson, or to AsyncUpnpPlayLocalRemote.
 * That task walks the UPnP content directory folder by folder to find the matching HTTP URL and
 * DIDL metadata. Results travel through static fields such as smbMovieUrl, httpUrlMovie,
 * didlOrgXml and the upnpPlay flags. Each entry method sets these fields before it starts the
 * AsyncTask that reads them. A static activity reference must be set through the constructor or
 * setActivity before most methods run.
 */
package de.lorbelio.nfobrowser.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import de.lorbelio.nfobrowser.BoxeeSteuerungActivity;
import de.lorbelio.nfobrowser.MainActivity;
import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.R;
import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.sql.MovieHistory;
import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.ServiceReference;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.Registry;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class Util {

    /**
     * Intent extra key under which a movie's primary key is passed between screens.
     */
    public final static String EXTRA_PKMOVIE = "de.lorbelio.nfobrowser.pkmovie";

    /**
     * Error texts collected by addLastErrors, capped at 100 entries plus one trailing marker.
     */
    private static ArrayList<String> listeLetzteFehler = new ArrayList<>();

    /**
     * Shared hand-over fields between the starting methods and the UPnP tasks. smbMovieUrl is the
     * NAS path to look up, httpUrlMovie the URL found on the server, and didlOrgXml the DIDL
     * metadata sent to the renderer.
     */
    private static String smbMovieUrl = null;
    private static String httpUrlMovie = null;
    private static String didlOrgXml = null;

    /**
     * Dialog modes passed to alertDialogFilmliste; they choose what a click on a listed file does.
     */
    public static final int DlgBoxee = 1;
    public static final int DlgPlay = 2;
    public static final int DlgTeilen = 3;
    public static final int DlgCopyClip = 4;
    /**
     * When true, sharePath shares the URL as video text; when false, it attaches the movie's
     * cached JPEG and adds the plot.
     */
    public static boolean mBoolShareAsUrl = true;

    /**
     * Together these flags choose what AsyncUpnpPlayLocalRemote does with the resolved URL.
     * upnpPlayTv sends it to the renderer, and upnpPlayLocal opens it in a local viewer. With both
     * false, the URL is only resolved for the copy and share subclasses.
     */
    private static boolean upnpPlayTv = false;
    private static boolean upnpPlayLocal = false;
    /**
     * Set by the GetTransportInfo callback; callers reset it to false first so a failed or non-OK
     * reply reads as not playing.
     */
    private static boolean bNowPlaying = false;

    /**
     * Cached content-directory service and its reference. loadPrefs clears them, so a changed
     * server setting is looked up again on the next task.
     */
    private static Service serviceContentDirectoryWd;
    private static ServiceReference serviceReferenceWdCd;

    /**
     * Play speed sent with the next UPnP Play action, stepped by upnpFaster and upnpSlower and
     * reset to "1" by upnpPlay and upnpPause.
     */
    private static String speed = "1";

    /**
     * Activity used for preferences, toasts, dialogs and intents by nearly every static method
     * here and by the async tasks.
     */
    private static Activity activity;

    /**
     * Preferences read by loadPrefs; a null nasRoot is the signal that they still need loading.
     */
    private static String boxeeShareNas;
    private static String nasRoot;
    private static NtlmPasswordAuthentication auth;

    /**
     * Target of the position refresh. upnpGetPositionInfo stores it, and AsyncUpnpGetPositionInfo
     * calls it after the query with the four public position fields below.
     */
    private static BoxeeSteuerungActivity mTargetBoxeeSteuerungActivity = null;
    private static View mTargetView = null;
    public static String strPositionInfoTitel;
    public static String strPositionInfoLaufzeit;
    public static int intPositionInfoPersent;
    public static long longPositionInfoLaenge;

    /**
     * Seek target stored by upnpSeek and read by actionCallbackSeek on the background thread.
     */
    private static String absTime = null;

    /**
     * Rebinds the shared activity on every construction, but loads preferences only the first time
     * or after resetPrefs.
     */
    public Util(Activity activity) {
        Util.activity = activity;
        if (nasRoot == null) {
            loadPrefs();
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Static form of the constructor, for callers that need no instance.
     */
    public static void setActivity(Activity activity) {
        Util.activity = activity;
        if (nasRoot == null) {
            loadPrefs();
        }
    }

    /**
     * Reads the NAS roots from the app's default preference file. It drops the cached SMB
     * credentials and content-directory service, so the next use rebuilds them from current
     * settings.
     */
    public static void loadPrefs() {
        SharedPreferences settings = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
        nasRoot = settings.getString("preference_nas", "smb://NAS IP");
        boxeeShareNas = settings.getString("preference_boxee_sharenas", "smb://NAS IP");
        auth = null;
        serviceReferenceWdCd = null;
        serviceContentDirectoryWd = null;
    }

    /**
     * Forces a reload: the next constructor or setActivity call sees nasRoot as null and calls
     * loadPrefs.
     */
    public static void resetPrefs() {
        auth = null;
        nasRoot = null;
    }

    /**
     * Shares one file of a movie. With UPnP on, the share waits for AsyncGetAndShareHttpPath to
     * resolve the server's HTTP URL; otherwise the SMB path built from NAS root, folder and file
     * name is shared at once.
     */
    public void teileMovieFilmdatei(Movie movie, FilmDatei filmdatei) {
        String nas = MyPreferenceActivity.getNAS(activity, movie.nrNas);
        smbMovieUrl = nas + movie.fullpath + filmdatei.filmDatei;
        if(MyPreferenceActivity.isUpnpOn(activity)) {
            new AsyncGetAndShareHttpPath().execute();
        } else {
            sharePath(smbMovieUrl);
        }
    }

    /**
     * With UPnP on, the HTTP URL is resolved and copied by AsyncGetAndCopyHttpPath. Without it,
     * only the movie's folder path is copied, not the full SMB URL with the file name.
     */
    public static void copyUrlToClipboard(Movie movie, FilmDatei filmdatei) {
        String nas = MyPreferenceActivity.getNAS(activity, movie.nrNas);
        smbMovieUrl = nas + movie.fullpath + filmdatei.filmDatei;

        if(MyPreferenceActivity.isUpnpOn(activity)) {
            new AsyncGetAndCopyHttpPath().execute();
        } else {
            toastMessageLong(activity, "No UPnP!");
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(null, movie.fullpath);
            clipboard.setPrimaryClip(clipData);
            toastMessageLong(activity, "SMB Path copied: " + movie.fullpath);
        }
    }

    /**
     * Builds a send intent titled with the current movie's title and opens a chooser. In picture
     * mode the intent's type becomes image/jpeg even when no picture was attached.
     */
    public static void sharePath(String url) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        Movie aktuellesmovie= GlobalMovie.getAktuellesMovie();
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, aktuellesmovie.title);
        if (mBoolShareAsUrl) {
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            sharingIntent.setType("video/*");
            activity.startActivity(Intent.createChooser(sharingIntent,"Share Video"));
        } else {
            try {
                // Cached picture name: the folder path with slashes turned into dots, plus "jpg".
                // For example, "Filme/Drama/" becomes "Filme.Drama.jpg".
                String memJpgfile = aktuellesmovie.fullpath.replaceAll("/", ".") + "jpg";
                File file = new File(MyPreferenceActivity.getMemForPics(activity) + "/" + memJpgfile);
                sharingIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
            } catch (Exception e) {
                toastMessage(activity, "No Pic");
                e.printStackTrace();
            }
            sharingIntent.putExtra(Intent.EXTRA_TEXT, url + "\n\n" + aktuellesmovie.plot);
            sharingIntent.setType("image/jpeg");
            activity.startActivity(Intent.createChooser(sharingIntent, "Share Video"));
        }
    }

    /**
     * Stores which file of a movie was chosen and its position in the file list, together with the
     * movie's path and title, as a history row.
     */
    public static void saveMovieHistory(Movie movie, FilmDatei filmdatei, int posInList) {
        MovieHistory history = new MovieHistory();
        history.fk = movie.id;
        history.filmDatei = filmdatei.filmDatei;
        history.filmPos = posInList;
        history.fullpath = movie.fullpath;
        history.title = movie.title;
        GlobalMovie.getMovieHistoryDb().insertMovieHistory(history);
    }

    /**
     * Plays on this device. When UPnP is on and the local-without-UPnP setting is off, the HTTP
     * URL is looked up first and opened by the task's onPostExecute. Otherwise the SMB URL goes
     * straight to a video viewer intent. If no app handles the intent, a toast shows instead.
     */
    public void playLokal(Movie movie, FilmDatei filmdatei) {
        if(MyPreferenceActivity.isUpnpOn(activity) && !MyPreferenceActivity.isLocalNoUpnp(activity)) {
            String nas = MyPreferenceActivity.getNAS(activity, movie.nrNas);
            smbMovieUrl = nas + movie.fullpath + filmdatei.filmDatei;
            upnpPlayTv = false;
            upnpPlayLocal = true;
            // Cleared before the task starts so onPostExecute opens nothing unless this lookup
            // finds a URL.
            Util.httpUrlMovie = null;
            new AsyncUpnpPlayLocalRemote().execute();
        } else {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String nas = MyPreferenceActivity.getNAS(activity, movie.nrNas);
                intent.setDataAndType(Uri.parse(nas + movie.fullpath + filmdatei.filmDatei), "video/*");
                activity.startActivity(intent);
            } catch (Exception e) {
                toastMessageLong(activity, "Error Playing Video,  maybe no Archos Video Player installed? " + e);
                e.printStackTrace();
            }
        }
        
    }

    /**
     * Opens any URL in a video viewer; a failure to start an app is shown as a toast.
     */
    public static void playLokal(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            toastMessageLong(activity, e.toString());
        }
    }

    /**
     * Only NAS 0 may be played remotely unless the remote target setting is the XBMC one; other
     * NAS numbers get a message box instead.
     */
    public static void playRemote(Movie movie, FilmDatei filmdatei) {
        if(movie.nrNas > 0 && !MyPreferenceActivity.isXbmcTvTarget(activity)) {
            msgBox(activity, "Remote Play for NAS 2 only with Kodi");
            return;
        }
        String nas = MyPreferenceActivity.getNAS(activity, movie.nrNas);
        String url = nas + movie.fullpath;
        playRemote(url + filmdatei.filmDatei);
    }

    /**
     * Sends a URL to the remote player. A UPnP TV target goes through AsyncUpnpPlayLocalRemote;
     * otherwise BoxeeRpcJson plays it on a new thread, and its returned text is toasted.
     */
    public static void playRemote(String url) {
        if(MyPreferenceActivity.isUpnpTvTarget(activity)) {
            upnpPlayTv = true;
            upnpPlayLocal = false;
            smbMovieUrl = url;
            new AsyncUpnpPlayLocalRemote().execute();
            return;
        }
        String finalPath = url;
        if (boxeeShareNas.toLowerCase().startsWith("nfs://")) {
            finalPath = url.replace(MyPreferenceActivity.getNAS(activity, 0), boxeeShareNas);
        }

        final String finalPath1 = finalPath;
        // The RPC call runs off the UI thread; toasts from it are posted back through toast().
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BoxeeRpcJson boxeerpc = new BoxeeRpcJson(activity);
                try {
                    String errorMsg = boxeerpc.xbmcPlay(finalPath1);
                    toastMessage(activity, errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    toastMessageLong(activity, e.toString());
                }
            }
        });
        t.start();
    }

    /**
     * Shows a message dialog whose single Ok button only closes it.
     */
    public static void msgBox(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public static void toastMessage(Activity activity, String msg) {
        toast(activity,  msg, Toast.LENGTH_SHORT, false);
    }

    public static void toastMessageLong(Activity activity, String msg) {
        toast(activity,  msg, Toast.LENGTH_LONG, false);
    }

    public static void toastErrorLong(Activity activity, String errorMessageText) {
        toast(activity,  errorMessageText, Toast.LENGTH_LONG, true);
    }

    /**
     * Common toast path. It logs the text, and error texts are also recorded in the error list. It
     * falls back to the static activity when none is given, and only logs when neither exists. The
     * toast is posted to the UI thread, so background tasks and UPnP callbacks can call it with
     * null.
     */
    private static void toast(Activity activity, String text, final int toastLength, boolean isError) {
        if (isError) {
            addLastErrors(text);
            System.err.println(text);
        } else {
            System.out.println(text);
        }
        if(activity == null) { activity = Util.getActivity(); }
        if(activity == null) {
            if (isError) {
                System.err.println("Util.activity is Null. Text: " + text);
            } else {
                System.out.println("Util.activity is Null. Text: " + text);
            }
            return;
        }
        final String finalText = text;
        final Activity finalActivity = activity;
        activity.runOnUiThread(new Runnable() {public void run() {
                    finalActivity.runOnUiThread(new Runnable() {public void run() {
                                Toast.makeText(finalActivity, finalText, toastLength).show();
                            }
                        });
                }
            });
    }

    /**
     * Keeps at most 100 error texts. When the 101st arrives, the marker text is added instead;
     * later errors are dropped, so the list ends at 101 entries.
     */
    public static void addLastErrors(String text) {
        int size = listeLetzteFehler.size();
        if(size == 100) {
            listeLetzteFehler.add("...and more Errors");
        } else if(size > 100) {
            //nix
        } else {
            listeLetzteFehler.add(text);
        }
    }

    public static ArrayList<String> getLastErrors() {
        return listeLetzteFehler;
    }

    /**
     * Returns the cached SMB credentials, or builds them from the static activity's preferences;
     * null only when no activity is set yet.
     */
    public static NtlmPasswordAuthentication getAuth() {
        if (auth != null) {
            return auth;
        } else {
            if (activity != null) {
                return getAuth(activity); 
            } else {
                return null;
            }
        }
    }

    /**
     * Also adopts the given activity as the static one if none is set. Credentials are built once
     * and cached until loadPrefs or resetPrefs clears them.
     */
    public static NtlmPasswordAuthentication getAuth(Activity activity) {
        if(Util.activity == null) {
            Util.activity = activity;
        }
        if (auth != null) {
            return auth;
        }
        SharedPreferences settings = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0); 
        
        // The anonymous setting defaults to true, so without saved settings the anonymous login is
        // used; otherwise user name and password are used with an empty domain.
        if (!settings.getBoolean("preference_anonym_nas", true)) {
            String nasUserName = settings.getString("preference_nas_user", "");
            String nasKennwort = settings.getString("preference_nas_kennwort", "");
            auth = new NtlmPasswordAuthentication("", nasUserName, nasKennwort);
        } else {
            auth = NtlmPasswordAuthentication.ANONYMOUS;
        }
        return auth;
    }

    /**
     * Size of the largest cached picture, taken from preferences or, if not stored yet, from a
     * scan of the picture folder that saves a nonzero result. The file name is only known when the
     * scan runs; with a stored size it stays empty.
     */
    public static String loadBiggestThumbAsString(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0); 
        long biggestThumb = settings.getLong("LongBiggestThumb", 0);
        String biggestThumbName = "";
        if (biggestThumb == 0) {
            File directory = MyPreferenceActivity.getMemForPics(activity);
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                long tempLength = files[i].length();
                if (tempLength > biggestThumb) {
                    biggestThumb = tempLength;
                     biggestThumbName = files[i].getName();
                }
            }
            if (biggestThumb > 0) {
                settings.edit().putLong("LongBiggestThumb", biggestThumb).commit();
            }
        }
        // Divides by 1000, not 1024: 254321 bytes gives "254 kb " followed by the name.
        long anzahlByte = biggestThumb / 1000;
        return anzahlByte + " kb " + biggestThumbName;
    }

    /**
     * Same lookup and caching as loadBiggestThumbAsString, returning the raw byte count; 0 means
     * the folder had no nonempty file.
     */
    public static long loadBiggestThumbInBytes(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0); 
        long biggestThumb = settings.getLong("LongBiggestThumb", 0);
        if (biggestThumb == 0) {
            File directory = MyPreferenceActivity.getMemForPics(activity);
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                long tempLength = files[i].length();
                if (tempLength > biggestThumb) {
                    biggestThumb = tempLength;
                }
            }
            if (biggestThumb > 0) {
                settings.edit().putLong("LongBiggestThumb", biggestThumb).commit();
            }
        }
        return biggestThumb;
    }

    /**
     * Returns to the main screen, clearing the activities above it, and ends the current one.
     */
    public static void backToStart(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Drops the text from the last dot on, so "film.mkv" gives "film" and "a.b.mkv" gives "a.b". A
     * name with no dot or only a leading dot, like ".mkv", is returned unchanged.
     */
    private static String removeExtention(String str) {
        int pos = str.lastIndexOf('.');
        if (pos <= 0) {
            return str;
        }
        return str.substring(0, pos);
    }

//-----------------------UPNP--------------------------------------------------------------------------
    public static void upnpPause() {
        // Resets the speed so that a later Play from the toggle in AsyncUpnpPause runs at normal
        // speed.
        speed = "1";
        new AsyncUpnpPause().execute();
    }

    public static void upnpPlay() {
        speed = "1";
        new AsyncUpnpPlay().execute();
    }

    /**
     * Steps forward through 1, 5, 30, 70, 150, 300 and wraps back to 1. Any other current value,
     * including a rewind speed like "-5", also gives 1, so the first press after rewinding returns
     * to normal play.
     */
    public static void upnpFaster() {
        if ("1".equals(speed)) {
            speed = "5";
        } else if ("5".equals(speed)) {
            speed = "30";
        } else if ("30".equals(speed)) {
            speed = "70";
        } else if ("70".equals(speed)) {
            speed = "150";
        } else if ("150".equals(speed)) {
            speed = "300";
        } else {
            speed = "1";
        }
        new AsyncUpnpPlay().execute();
    }

    /**
     * Rewind counterpart, stepping 1, -5, -30, -70, -150, -300 and then back to 1; any positive
     * fast speed also resets to 1.
     */
    public static void upnpSlower() {
        if ("1".equals(speed)) {
            speed = "-5";
        } else if ("-5".equals(speed)) {
            speed = "-30";
        } else if ("-30".equals(speed)) {
            speed = "-70";
        } else if ("-70".equals(speed)) {
            speed = "-150";
        } else if ("-150".equals(speed)) {
            speed = "-300";
        } else {
            speed = "1";
        }
        new AsyncUpnpPlay().execute();
    }

    public static void upnpStop() {
        new AsyncUpnpStop().execute();
    }

    /**
     * Stores the screen and view to refresh, so the task's onPostExecute can pass the new position
     * to them.
     */
    public static void upnpGetPositionInfo(BoxeeSteuerungActivity boxeeSteuerungActivity, View view) {
        mTargetBoxeeSteuerungActivity = boxeeSteuerungActivity;
        mTargetView = view;
        new AsyncUpnpGetPositionInfo().execute();
    }

    /**
     * The time string is stored statically and sent as a relative-time Seek by the background
     * task.
     */
    public static void upnpSeek(String absTime) {
        Util.absTime = absTime;
        new AsyncUpnpSeek().execute();
    }
// end ui thread
//-----------------------Background Thread

    private static Service actionInit() {
        // Looks up the renderer chosen in settings. It returns null when no renderer is saved, the
        // UPnP service is not running, or the registry does not know the reference.
        SharedPreferences settings = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
        String serviceReferencePreferences = settings.getString("PREFERENCE_UPNP_TV_SERVICE_REFERENCE", null);
        ServiceReference serviceReference;
        if (serviceReferencePreferences == null || BrowserUpnpService.upnpService == null) {
            return null;
        }
        serviceReference = new ServiceReference(serviceReferencePreferences); 
        Registry registry = BrowserUpnpService.upnpService.getRegistry();
        return registry.getService(serviceReference);
    }

    /**
     * Each action callback below is run with the app's control point. Failures are logged and, for
     * most actions, toasted.
     */
    private static void actionCallbackStop(Service theService) {
        ActionCallback callback = new Stop(theService) {
            @Override
            public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                System.err.println("Stop:" + theDefaultMsg);
                toastMessageLong(null, "Stop:" + theDefaultMsg);
            }

        };
        callback.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
        callback.run();
        System.out.println("stopp aufgerufen");
    }

    /**
     * Play uses the current speed value. A failure with error code 501 is only logged, while other
     * codes are also toasted.
     */
    private static void actionCallbackPlay(final Service theService) {
        ActionCallback callback = new Play(theService, speed) {
            @Override
            public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                String errorMsg = "Play:" + theInvocation.getFailure().getErrorCode() + ":" + theDefaultMsg;
                System.err.println(errorMsg);
                if (501 != theInvocation.getFailure().getErrorCode()) {
                    toastMessageLong(null, errorMsg);
                } 
            }
        };
        callback.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
        callback.run();
        System.out.println("play aufgerufen");
    }

    private static void actionCallbackPause(Service theService) {
        ActionCallback callback = new Pause(theService) {
            @Override
            public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                System.err.println("Pause:" + theDefaultMsg);
                toastMessageLong(null, "Pause:" + theDefaultMsg);
            }
        };
        callback.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
        callback.run();
        System.out.println("pause aufgerufen");
    }

    /**
     * Seeks by relative time to the value stored in absTime.
     */
    private static void actionCallbackSeek(Service theService) {
        ActionCallback callback = new Seek(theService, SeekMode.REL_TIME, absTime) {
            @Override
            public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                System.err.println("Seek:" + theDefaultMsg);
                toastMessageLong(null, "Seek:" + theDefaultMsg);
            }
        };
        callback.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
        callback.run();
    }

    /**
     * On success, the current track's file name, the time text "relTime / duration", the percent
     * and the duration in seconds are stored in the public static fields.
     */
    private static void actionCallbackGetPositionInfo(Service theService) {
        ActionCallback callback = new GetPositionInfo(theService) {
            @Override
            public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                System.out.println("avPlay fails:" + theDefaultMsg);
            }

            @Override
            public void received(ActionInvocation theInvocation, PositionInfo thePositionInfo) {
                strPositionInfoTitel = thePositionInfo.getTrackURI();
                // Keeps only the part after the last slash, so the title shows the file name
                // rather than the whole server URL.
                strPositionInfoTitel = getFileNameFromHttpUrl(strPositionInfoTitel);
                if (strPositionInfoTitel == null) {
                    strPositionInfoTitel = "";
                } else {
                    strPositionInfoLaufzeit = thePositionInfo.getRelTime() + " / " + thePositionInfo.getTrackDuration();
                    intPositionInfoPersent = thePositionInfo.getElapsedPercent();
                    longPositionInfoLaenge = thePositionInfo.getTrackDurationSeconds();
                }
                System.out.println(strPositionInfoLaufzeit + " " + strPositionInfoTitel + " " + intPositionInfoPersent);
            }
        };
        
        callback.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
        callback.run();
    }

    /**
     * Reads the renderer's TransportPlaySpeed state variable and only logs it; a missing variable
     * ends in the catch and a toast.
     */
    public static void upnpGetTransportPlaySpeed() {
        Service serviceAvTransport = actionInit();
        if (serviceAvTransport == null) {
            toastMessageLong(activity, "UPnP Renderer / TV not found. Please try again!");
            System.out.println("upnpGetTransportPlaySpeed: UPnP Renderer / TV not found. Please try again!");
            return;
        }

        try {
            StateVariable stateVariable = serviceAvTransport.getStateVariable("TransportPlaySpeed");
            System.out.println("stateVariable" + stateVariable.getName());
            System.out.println("stateVariable" + stateVariable);
        } catch (Exception e) {
            e.printStackTrace();
            toastMessageLong(null, "Error GetTransportPlaySpeed:" + e);
        }
    }

    private static String getFileNameFromHttpUrl(String url) {
        if (url == null || "".equals(url)) {
            return "";
        } else {
            int pos1 = url.lastIndexOf('/');
            if (pos1 > 0) {
                return url.substring(pos1 + 1);
            } else {
                return url;
            }
        }
    }

    /**
     * Sets bNowPlaying from the renderer's transport info. The flag changes only when the status
     * is OK, so callers clear it beforehand.
     */
    private static void actionCallbackTransportInfo(Service theService) {
        ActionCallback callback = new GetTransportInfo(theService) {
            @Override
            public void received(ActionInvocation theInvocation, TransportInfo transportInfo) {
                System.out.println("transportInfo:Status:" + transportInfo.getCurrentTransportStatus());
                System.out.println("transportInfo:State:" + transportInfo.getCurrentTransportState());
                // Only PLAYING counts as playing; paused, stopped or transitioning states set the
                // flag to false.
                if (TransportStatus.OK.equals(transportInfo.getCurrentTransportStatus())) {
                    if (transportInfo.getCurrentTransportState().equals(TransportState.PLAYING)) { 
                        System.out.println("Now:" + transportInfo.getCurrentTransportState());
                        bNowPlaying = true;
                    } else {
                        System.out.println("Now2:" + transportInfo.getCurrentTransportState());
                        bNowPlaying = false;
                    }
                }
            }

            @Override
            public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                System.out.println("GetTransportInfo fails:" + theDefaultMsg);
            }
        };
        callback.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
        callback.run();
    }

    /**
     * Resolves the HTTP URL without playing and copies it to the clipboard. Both flags are set
     * false so the base task skips the renderer branch. If the lookup fails, httpUrlMovie stays
     * null and nothing is copied.
     */
    public static class AsyncGetAndCopyHttpPath extends AsyncUpnpPlayLocalRemote {
        @Override
        protected Void doInBackground(Void... params) {
            upnpPlayTv = false;
            upnpPlayLocal = false;
            httpUrlMovie = null;
            super.doInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (httpUrlMovie != null) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, httpUrlMovie);
                clipboard.setPrimaryClip(clipData);
                toastMessage(activity, "copied: " + httpUrlMovie);
            }
        }
    }

    /**
     * Resolves the HTTP URL and shares it through sharePath. The flags are cleared so the base
     * onPostExecute, which is still called, opens no player.
     */
    public static class AsyncGetAndShareHttpPath extends AsyncUpnpPlayLocalRemote {
        @Override
        protected Void doInBackground(Void... params) {
            upnpPlayTv = false;
            upnpPlayLocal = false;
            super.doInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (httpUrlMovie != null) {
                try {
                    sharePath(httpUrlMovie);
                } catch (Exception e) {
                    Toast.makeText(activity, "Error Sharing Video " + httpUrlMovie + " " + e, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

     /**
      * Finds the server's HTTP URL for smbMovieUrl by walking the content directory from the
      * configured root container. It follows each folder name down to the file, then plays it on
      * the renderer or leaves it for onPostExecute depending on the flags.
      */
     public static class AsyncUpnpPlayLocalRemote extends AsyncTask<Void, Void, Void> {
        /**
         * Number of containers returned by the last folder browse, used by the paging loop to see
         * whether a full page came back.
         */
        private int upnpDidlContainerSize = 0;
        /**
         * Page size for each Browse request; a reply with exactly this many containers means more
         * may follow.
         */
        private long maxResults = 900;
        /**
         * Id of the container being searched. Each matched folder replaces it, so after the walk
         * it points at the folder that holds the file.
         */
        private String upnpStartOrdner;

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first so that a failed lookup leaves no URL from an earlier one.
            httpUrlMovie = null;
            // Stops early without WLAN; the check itself shows the toast.
            if (!hasWlan(activity, true)) {
                return null;
            }
            if (BrowserUpnpService.upnpService == null) {
                toastMessageLong(activity, "AsyncUpnpPlayLocalRemote: Abbruch wegen upnpService==null");
                return null;
            }
            SharedPreferences settings = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
            // Both the reference and the service are cached in static fields and reused by later
            // tasks until loadPrefs clears them.
            if (serviceReferenceWdCd == null) {
                String contentDirectoryReference = settings.getString("PREFERENCE_UPNP_SERVICE_REFERENCE", null);
                if (contentDirectoryReference == null) {
                    toastMessageLong(activity, "UPnP Server in Settings not selected!");
                    return null;
                }
                serviceReferenceWdCd = new ServiceReference(contentDirectoryReference); 
            }
            if (serviceContentDirectoryWd == null) {
                try {
                    Registry registry = BrowserUpnpService.upnpService.getRegistry();
                    serviceContentDirectoryWd = registry.getService(serviceReferenceWdCd);
                } catch (Exception e) {
                    System.err.println("AsyncUpnpPlayLocalRemote: Abbruch upnpService.getRegistry().getService()");
                    return null;
                }
            }
            if (serviceContentDirectoryWd == null) {
                toastMessageLong(activity, "Service not found. Please try again!");
                System.out.println("AsyncUpnpPlayLocalRemote:Service not found. Please try again!");
                return null;
            }
            String nasRoot = MyPreferenceActivity.getNAS(activity, 0); 
            int rootNasLength = nasRoot.length();
            String smbMovieUrlNoRoot = smbMovieUrl.substring(rootNasLength);
            // folder names along the path, the last entry is the file name
            String[] nasPaths = smbMovieUrlNoRoot.split("/");

            // Starting container chosen in settings; the folder walk begins here for every lookup.
            upnpStartOrdner = settings.getString("PREFERENCE_UPNP_ROOT_CONTAINER_ID", null);
            if (upnpStartOrdner == null) {
                toastMessageLong(activity, "No Video Folder. Please Check Settings for Upnp.");
                return null;
            }
            
            // Each folder name must match a child container title; if the container id is
            // unchanged after the search, that folder was not found and the lookup ends.
            for (int k = 0; k < nasPaths.length - 1; k++) {
                String nasPath = nasPaths[k];
                String upnpStartDir = upnpStartOrdner;
                leseUpnpOrdner(activity, serviceContentDirectoryWd, nasPath, false);
                if (upnpStartDir.equals(upnpStartOrdner)) {
                    System.err.println("Folder not found: " + nasPath);
                    toastMessageLong(activity, "Folder not found: " + nasPath);
                    return null;
                }
            }

            // Items are matched by title without extension, so "film.mkv" is searched as "film".
            String fileName = nasPaths[nasPaths.length - 1];
            fileName = removeExtention(fileName);
            leseUpnpOrdner(activity, serviceContentDirectoryWd, fileName, true);
            // Renderer branch: checks whether the renderer is playing and stops it if so, then
            // sets the new URI with the DIDL metadata and starts Play.
            if (upnpPlayTv) {
                final String serviceReferencePreferences = settings.getString("PREFERENCE_UPNP_TV_SERVICE_REFERENCE", null);
                if (serviceReferencePreferences == null) {
                    toastMessageLong(activity,"Please Select a UPnP Renderer / TV under Settings!");
                    return null;
                } else { 
                    final ServiceReference serviceReference = new ServiceReference(serviceReferencePreferences); 
                    Registry registry = BrowserUpnpService.upnpService.getRegistry();
                    Service serviceAvTransport = registry.getService(serviceReference);
                    if (serviceAvTransport == null) {
                        toastMessageLong(activity, "UPnP Renderer / TV not found. Please try again!");
                        return null;
                    } else { 
                        try {
                            // Cleared before the query so a failed or non-OK reply leaves it false
                            // and no Stop is sent.
                            bNowPlaying = false;
                            actionCallbackTransportInfo(serviceAvTransport);
                            if (bNowPlaying) {
                                actionCallbackStop(serviceAvTransport);
                            }
                            // The metadata is didlOrgXml as left by the file search: trimmed to
                            // start with the matched item, or the folder's raw reply if no title
                            // matched.
                            ActionCallback callback = new SetAVTransportURI(serviceAvTransport, httpUrlMovie, didlOrgXml) {
                                @Override
                                public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                                    System.err.println(theDefaultMsg);
                                    toastMessageLong(null, theDefaultMsg);
                                }
                            };
                            callback.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
                            callback.run();
                            System.out.println("SetAVTransportURI aufgerufen.");
                            // This Play uses the action's default speed, not the static speed
                            // field.
                            ActionCallback callback1 = new Play(serviceAvTransport) {
                                @Override
                                public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                                    String errorMsg = "Play:" + theInvocation.getFailure().getErrorCode() + ":" + theDefaultMsg;
                                    System.err.println(errorMsg);
                                    if (501 != theInvocation.getFailure().getErrorCode()) {
                                        toastMessageLong(null, errorMsg);
                                    }
                                }
                            };
                            callback1.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
                            callback1.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                            toastMessageLong(null, "Error Starting actionCallbackAv:" + e);
                        }
                   }
                }
            }
            return null;
        }

       /**
        * Pages through a folder until a search ends. File searches read one page only. Folder
        * searches stop on a match, on a page with fewer containers than maxResults, or once the
        * start index passes 10000. With pages of 900 that allows start indexes 0 to 9900, twelve
        * pages.
        */
       private void leseUpnpOrdner(Activity activity, final Service serviceContentDirectory, final String searchFolderOrFile, final boolean fileSearch) {
           long startIndex = 0;
           while (true) {
               String upnpStartOrdnerVorher = upnpStartOrdner;
               leseUpnpOrdner(activity, serviceContentDirectory, searchFolderOrFile, fileSearch, startIndex);
               if (fileSearch) {
                   break;
               } else if(!upnpStartOrdnerVorher.equals(upnpStartOrdner)) {
                   break;
               } else if(upnpDidlContainerSize != maxResults) {
                   break;
               } else {
                   startIndex = startIndex + maxResults;
                   if (startIndex > 10000) {
                       break;
                   }
               }
           }
       }

        /**
         * Issues one Browse of the direct children of upnpStartOrdner, sorted by title, and runs
         * it at once. The received handler updates upnpStartOrdner, httpUrlMovie and didlOrgXml,
         * and the caller reads them right after run() returns.
         */
        private void leseUpnpOrdner(Activity activity, final Service serviceContentDirectory, final String searchFolderOrFile, final boolean fileSearch, final long startIndex) {
            try {
                final SortCriterion[] criteria = new SortCriterion[1];
                // The true flag sorts ascending by the dc:title property.
                criteria[0] = new SortCriterion(true, "dc:title");
                ActionCallback callbackAv = new Browse(serviceContentDirectory, upnpStartOrdner, BrowseFlag.DIRECT_CHILDREN, "*", startIndex, maxResults, criteria) {
                    @Override
                    public void received(ActionInvocation invocation, DIDLContent didl) {
                        if (!fileSearch) {
                            System.out.println("!fileSearch");
                            System.out.println("didl.getContainers().size():" + didl.getContainers().size());
                            // Recorded before matching so the paging loop can tell a full page
                            // from the last one.
                            upnpDidlContainerSize = didl.getContainers().size();
                            for (int i = 0; i < didl.getContainers().size(); i++) {
                                Container eintrag = didl.getContainers().get(i);
                                System.out.println(eintrag.getId() + " " + eintrag.getTitle());
                                // Exact, case-sensitive title match; the first matching container
                                // wins and its id becomes the next starting folder.
                                if (eintrag.getTitle().equals(searchFolderOrFile)) {
                                    upnpStartOrdner = eintrag.getId();
                                    return;
                                }
                            }
                        }
                        System.out.println("meta.size:" + didl.getDescMetadata().size());
                        System.out.println("items.size:" + didl.getItems().size());
                        if (fileSearch) {
                            for(int n = 0; n < didl.getItems().size(); n++) {
                                Item item = didl.getItems().get(n);
                                // Only the first resource of each item is used as its URL.
                                Res res = item.getResources().get(0);
                                if (searchFolderOrFile.equals(item.getTitle())) {
                                    httpUrlMovie = res.getValue();
                                    DIDLParser didlParser = new DIDLParser();
                                    try {
                                        // Removes the n items before the match so the matched item
                                        // comes first in the generated DIDL. Containers are then
                                        // dropped, so the metadata holds the matched item and
                                        // those after it.
                                        for(int p = 0; p < n; p++) {
                                            didl.getItems().remove(0);
                                        }
                                        didl.getContainers().clear();
                                        didlOrgXml = didlParser.generate(didl);

                                    } catch (Exception e) {
                                        toastMessageLong(null, "Error generating DIDL for 2.File." + e);
                                        e.printStackTrace();
                                    }
                                    return;
                                }
                            }
                            // When no title matches, the first item of the folder is used. If the
                            // folder has no items, httpUrlMovie stays null.
                            if (didl.getItems().size() > 0) {
                                toastMessageLong(null, "No Title Match. Take First One.");
                                Res res = didl.getItems().get(0).getResources().get(0);
                                httpUrlMovie = res.getValue();
                            }
                        }
                    }

                    // Builds the BrowseResult from the raw output arguments. Non-empty results are
                    // parsed and passed to received; otherwise received gets an empty DIDLContent.
                    // With empty content, a folder search records zero containers and the paging
                    // loop stops.
                    @Override
                    public void success(ActionInvocation invocation) {
                        BrowseResult br = new BrowseResult(
                                invocation.getOutput("Result").getValue().toString(),
                                (UnsignedIntegerFourBytes) invocation.getOutput("NumberReturned").getValue(),
                                (UnsignedIntegerFourBytes) invocation.getOutput("TotalMatches").getValue(),
                                (UnsignedIntegerFourBytes) invocation.getOutput("UpdateID").getValue()
                        );
                        if (receivedRaw(invocation, br) && br.getCountLong() > 0 && br.getResult().length() > 0) {
                            try {
                                // Stored before parsing, so if received finds no matching item the
                                // renderer gets the folder's whole raw DIDL.
                                didlOrgXml = br.getResult();
                                DIDLParser parser = new DIDLParser();
                                received(invocation, parser.parse(br.getResult()));
                                updateStatus(Status.OK);
                            } catch (final Exception ex) {
                                invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't parse DIDL XML response: " + ex, ex));
                                failure(invocation, null);
                            }
                        } else {
                            received(invocation, new DIDLContent());
                            updateStatus(Status.NO_CONTENT);
                        }
                    }

                    // Logs the error code, the stack trace and every input argument of the failed
                    // Browse, then toasts the short message.
                    @Override
                    public void failure(ActionInvocation theInvocation, UpnpResponse theOperation, String theDefaultMsg) {
                        String errorMsg = "Fail:leseUpnpOrdner:" + theInvocation.getFailure().getErrorCode() + ":" + theDefaultMsg;
                        theInvocation.getFailure().printStackTrace(System.err);
                        System.err.println(errorMsg);
                        // Log error Aktionsargument
                        for (int i = 0; i < theInvocation.getInput().length; i++) {
                            ActionArgumentValue theInvocationValue = theInvocation.getInput()[i];
                            System.out.println("arg:" + i + " " + theInvocationValue.getArgument().getName() + " " + theInvocationValue.getValue());
                        }
                        toastMessageLong(null, errorMsg);
                    }

                    // Status updates from success are ignored.
                    @Override
                    public void updateStatus(Status status) {
                    }
                };
                callbackAv.setControlPoint(BrowserUpnpService.upnpService.getControlPoint());
                callbackAv.run();
            } catch (Exception e) {
                e.printStackTrace();
                toastMessageLong(null, "Error Starting actionCallback:" + e);
            }
        }

        /**
         * Only the local-play case acts here. With a resolved URL and upnpPlayLocal set, the URL
         * is opened in a video viewer; a failure is shown as a toast.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (upnpPlayTv == false) {
                // zumindest auf Android starten
                if (httpUrlMovie != null && upnpPlayLocal) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(httpUrlMovie), "video/*");
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Error Playing Video " + httpUrlMovie + " " + e, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        }
     }
    
    /**
     * Sends Play at the current speed to the configured renderer.
     */
    public static class AsyncUpnpPlay extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final Service serviceAvTransport = actionInit();
            if (serviceAvTransport == null) {
                toastMessageLong(activity, "UPnP Renderer / TV not found. Please try again!");
                return null;
            }
            try {
                actionCallbackPlay(serviceAvTransport);
            } catch (Exception e) {
                e.printStackTrace();
                toastMessageLong(null, "Error Starting actionCallbackPlay:" + e);
            }
            return null;
        }
    }

    /**
     * Toggle: asks the renderer for its transport state and pauses if it is playing, otherwise
     * sends Play.
     */
    public static class AsyncUpnpPause extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final Service serviceAvTransport = actionInit();
            if (serviceAvTransport == null) {
                toastMessageLong(activity, "UPnP Renderer / TV not found. Please try again!");
                return null;
            }
            try {
                bNowPlaying = false;
                actionCallbackTransportInfo(serviceAvTransport);
                if (bNowPlaying) {
                    actionCallbackPause(serviceAvTransport);
                } else {
                    actionCallbackPlay(serviceAvTransport);
                }
            } catch (Exception e) {
                e.printStackTrace();
                toastMessageLong(null, "Error Starting actionCallbackAv:" + e);
            }
            return null;
        }
    }

    /**
     * Sends Stop to the configured renderer.
     */
    public static class AsyncUpnpStop extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final Service serviceAvTransport = actionInit();
            if (serviceAvTransport == null) {
                toastMessageLong(activity, "UPnP Renderer / TV not found. Please try again!");
                return null;
            }
            try {
                actionCallbackStop(serviceAvTransport);
            } catch (Exception e) {
                e.printStackTrace();
                toastMessageLong(null, "Error Starting actionCallbackAv:" + e);
            }
            return null;
        }
    }

    /**
     * Queries the renderer position off the UI thread. Without WLAN it returns before any query,
     * so the refresh still runs with the previous values.
     */
    public static class AsyncUpnpGetPositionInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (!hasWlan(activity, true)) { return null; }

            Service serviceAvTransport = actionInit();
            if (serviceAvTransport == null) {
                toastMessageLong(activity, "UPnP Renderer / TV not found. Please try again!");
                return null;
            }
            try {
                actionCallbackGetPositionInfo(serviceAvTransport); 
            } catch (Exception e) {
                e.printStackTrace();
                toastMessageLong(null, "Error Starting actionCallbackAv:" + e);
            }
            return null;
        }

         /**
          * Posts the refresh to the stored view with whatever the static position fields hold,
          * even if the query failed.
          */
         @Override
         protected void onPostExecute(Void result) {
             super.onPostExecute(result);
             if (mTargetView != null) {
                 mTargetView.post(new Runnable() {
                     @Override
                     public void run() {
                         mTargetBoxeeSteuerungActivity.refresh(strPositionInfoLaufzeit, strPositionInfoTitel, intPositionInfoPersent, longPositionInfoLaenge);
                     }
                 });
             }
         }
     }

    public static class AsyncUpnpSeek extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Service  serviceAvTransport = actionInit();
            if (serviceAvTransport == null) {
                toastMessageLong(activity, "UPnP Renderer / TV not found. Please try again!");
                return null;
            }
            try {
                actionCallbackSeek(serviceAvTransport); 
            } catch (Exception e) {
                e.printStackTrace();
                toastMessageLong(null, "Error Starting actionCallbackAv:" + e);
            }
            return null;
        }
    }
//-----------------------UPNP end-----------------------------------------------------------------------
    
    public static class AsyncSystemExit extends AsyncTask<Void, Void, Void> {
        /**
         * Background step only logs; the process exits in onPostExecute on the UI thread once the
         * task has run.
         */
        @Override
        protected Void doInBackground(Void... params) {
            System.out.println("AsyncSystemExit later");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            System.exit(0);
        }
    }

    /**
     * Treats an empty IP address for the wlan0 interface as no WLAN and toasts it.
     */
    public static boolean checkWlan() {
        String ipAddr = NetUtil.getIpAddress("wlan0");
        if ("".equals(ipAddr)) {
            System.out.println("No WLAN"); 
            toastMessageLong(activity, "No WLAN");
            return false;
        }
        return true;
    }

    /**
     * Asks the connectivity service whether the Wi-Fi network is connected; the toast is optional
     * so silent checks are possible.
     */
    public static boolean hasWlan(Context context, boolean showToast) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = ni.isConnected();
        if (!connected) {
            if (showToast) {
                toastMessage(activity, "No WLAN");
            }
            return false;
        }
        return true;
    }
    
    /**
     * Opens a file explorer at the given path, first through one fixed package component and, if
     * that activity is missing, through a second one; if both are missing, a toast shows.
     */
    public static void startEsExplorer(Activity anActivity, String path) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.estrongs.android.pop.pro", "com.estrongs.android.pop.view.FileExplorerActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setData(Uri.parse(path));
        try {
            anActivity.startActivity(intent);
        } catch(ActivityNotFoundException ignored) {
            intent.setComponent(new ComponentName("com.estrongs.android.pop", "com.estrongs.android.pop.view.FileExplorerActivity"));
            try {
                anActivity.startActivity(intent);
            } catch(ActivityNotFoundException e) {
                toastMessageLong(anActivity, "Error loading ES File Explorer:" + e);
            }
        }
    }
    
    /**
     * Deletes the files directly in the internal files folder and in the external album_cover
     * folder, then tries a fixed path on a second card. Errors there, including a missing folder,
     * are ignored.
     */
    public static void deleteAllPicFolder(Context context) {
        File[] files = context.getFilesDir().listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        files = context.getExternalFilesDir("album_cover").listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }

        try {
            files = new File("/storage/sdcard1/Android/data/de.lorbelio.nfobrowser/files/album_cover").listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Exits the process through AsyncSystemExit, so the exit happens on the UI thread after the
     * background step.
     */
    public static void SystemExit() {
        new AsyncSystemExit().execute();
    }
    /**
     * Plays the only file of a movie directly, or shows the file list in play mode when there are
     * several. No files gives a toast.
     */
    public void playButton(Movie movie, Activity activity) {
        if (movie == null) {
            toastMessageLong(activity, activity.getString(R.string.movie_no_movie));
            return;
        }

        List<FilmDatei> filmDateienList = GlobalMovie.getFilmDateiDb().getFilmDateienByMovieId(movie.id);
        if((filmDateienList == null) || (filmDateienList.size()) == 0) {
            toastMessageLong(activity, activity.getString(R.string.movie_no_movie) + "!");
        } else if (filmDateienList.size() == 1) {
            Util mutil = new Util(activity);
            mutil.playLokal(movie, filmDateienList.get(0));
        } else {
            alertDialogFilmliste(activity, Util.DlgPlay); 
        }
    }

    /**
     * Shows the files of the current movie from GlobalMovie, with the first preselected; the
     * chosen file is handled by idDialog. Any exception shows a toast and returns to the start
     * screen.
     */
    public void alertDialogFilmliste(Activity activity, final int idDialog) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle("Episode");
            final Movie movie = GlobalMovie.getAktuellesMovie();
            final List<FilmDatei> filmDateienList = GlobalMovie.getFilmDateiDb().getFilmDateienByMovieId(movie.id);
            // Labels are the bare file names, in the order the database returns them; that order
            // is also the position saved in the history.
            CharSequence[] cs = new CharSequence[filmDateienList.size()];
            for (int i = 0; i < filmDateienList.size(); i++) {
                cs[i] = filmDateienList.get(i).filmDatei;
            }

            alertDialogBuilder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    final Movie movie = GlobalMovie.getAktuellesMovie();
                    // Play modes save the choice in the history before playing; share and copy
                    // modes do not.
                    if (Util.DlgBoxee == idDialog) {
                        saveMovieHistory(movie, filmDateienList.get(i), i);
                        playRemote(movie, filmDateienList.get(i));
                    } else if (Util.DlgPlay == idDialog) {
                        saveMovieHistory(movie, filmDateienList.get(i), i);
                        playLokal(movie, filmDateienList.get(i));
                    } else if (Util.DlgTeilen == idDialog) {
                        teileMovieFilmdatei(movie, filmDateienList.get(i));
                    } else if (Util.DlgCopyClip == idDialog) {
                        copyUrlToClipboard(movie, filmDateienList.get(i));
                    }
                }
            });
            alertDialogBuilder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "alertDialogFilmliste:" + e;
            System.err.println(msg);
            toastMessageLong(activity, msg);
            backToStart(activity);
        }
    }

    /**
     * Activities implementing this hand their own toolbar to getActionBarView instead of having it
     * searched in the window.
     */
    public interface IToolbarHolder {
        Toolbar getToolbar();
    }

    /**
     * Finds the action bar view. An IToolbarHolder supplies its toolbar. Otherwise the
     * action_bar_container id is resolved in the app package for AppCompatActivity, or in the
     * "android" package for other activities, and looked up in the decor view.
     */
    public static View getActionBarView(Activity activity) {
        if(activity instanceof IToolbarHolder){
            return ((IToolbarHolder)activity).getToolbar();
        } else {
            Window window = activity.getWindow();
            View decor = window.getDecorView();
            String packageName;
            if (activity instanceof AppCompatActivity) {
                packageName = activity.getPackageName();
            } else {
                packageName = "android";
            }

            int actionBarContainerId = activity.getResources().getIdentifier("action_bar_container", "id", packageName);
            return decor.findViewById(actionBarContainerId);
        }
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String anString) {
        if(anString == null) {
            return true;
        }
        if("".equals(anString)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the installed version name, or "?" when the package lookup fails.
     */
    public static String getVersionNumber(Context context) {
        String version = "?";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    /**
     * Returns the given string, with null turned into "".
     */
    public static CharSequence getString(String anString) {
        String tempString = anString;
        if(anString == null) {
            tempString = "";
        }
        return tempString;
    }
}
