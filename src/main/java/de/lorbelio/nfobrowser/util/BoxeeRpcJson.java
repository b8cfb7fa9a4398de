/*
 * Sends JSON-RPC 2.0 commands over TCP to a media host whose host, port and device id the
 * constructor reads from shared preferences into static fields, so every instance uses the
 * settings read last. Each public command picks one of two request forms by IS_BOXEEBOX. The Boxee
 * form opens a fresh socket, usually sends a Device.Connect handshake first, and returns one reply
 * line. The other form goes through callMethod, which writes the request by hand and reads until
 * the socket closes. A watchdog thread (run) closes that socket after a quiet period. The reader
 * and the watchdog share jsonRPCSocket, lastRead, tcpInit, socketTimedOut and waitingForTimeout.
 */
package de.lorbelio.nfobrowser.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

import de.lorbelio.nfobrowser.MyPreferenceActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BoxeeRpcJson implements Runnable {
	/**
	 * These settings are static, so constructing any instance overwrites them for all instances.
	 */
	private static String					HOST = null;
	private static int						PORT = 9090;
	/**
	 * Sent as the request id and, in several calls, also as the playerid.
	 */
	private static Integer					ID = 1;
	private static String					DEVICE_ID = "123";	
	private static boolean					IS_BOXEEBOX = true;
	
	/**
	 * callMethod sets this to 50, 450 or 1450 before each attempt, and run reads it.
	 */
	long							tcpReadTimeout	= 50;	// milliseconds without new data before the socket is closed
	/**
	 * Shared with the watchdog thread, which closes it to end the blocking read loop.
	 */
	Socket							jsonRPCSocket	= null;
	/**
	 * Time of the last character read; 0 means nothing has arrived yet, which makes run apply
	 * tcpInitializeTimeout instead.
	 */
	private long					lastRead		= 0;
	private long					tcpInit			= 0;
	/**
	 * Set when run closes the socket, so the reader does not log the resulting SocketException as
	 * an error.
	 */
	private boolean					socketTimedOut	= false;
	
	/**
	 * True while a watchdog thread runs; callMethodWithRetry spins on it before returning.
	 */
	volatile boolean				waitingForTimeout = false;
	boolean							PRINT_JSON		= false;
	/**
	 * Milliseconds run waits for the first character before it closes the socket.
	 */
	long							tcpInitializeTimeout = 10000;
	/**
	 * Reads host and port from the preference keys of the selected target; the port string must
	 * parse as an integer or Integer.valueOf throws NumberFormatException. The device id is only
	 * read for the Boxee target.
	 */
	public BoxeeRpcJson(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
		IS_BOXEEBOX = MyPreferenceActivity.isBoxxeeTvTarget(activity);
		if(!IS_BOXEEBOX){
			HOST = preferences.getString("preference_xbmc_host", HOST);
			PORT = Integer.valueOf(preferences.getString("preference_xbmc_port", "9090"));
		}else{
			HOST = preferences.getString("preference_boxee_host", HOST);
			PORT = Integer.valueOf(preferences.getString("preference_boxee_port", "9090"));
			DEVICE_ID = preferences.getString("preference_boxee_deviceid", DEVICE_ID);
		}
	}

	/**
	 * On the non-Boxee path the name goes to callMethod unchanged, except VideoPlayer.PlayPause,
	 * which becomes Player.PlayPause with a playerid; if callMethod gives up it returns null and
	 * toString throws NullPointerException.
	 */
	public String simpleCommand(String method) throws Exception {
		if(!IS_BOXEEBOX){
			if("VideoPlayer.PlayPause".equals(method)){
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("playerid", ID);
				return callMethod("Player.PlayPause", ID, params).toString();
			}
			return callMethod(method, ID, null).toString();
		}
		JSONObject json = new JSONObject();
		json.put("jsonrpc",  "2.0");
		json.put("id",  ID);
		json.put("method",  method);
		return writeJSONObjectToSocket(json); 
	}
	@SuppressLint("DefaultLocale")
	public String xbmcPlay(String url) throws Exception {
		// Only the host check uses the lower-cased copy; ids are cut from the original url, so
		// their case is kept.
		String testurl = url.toLowerCase();
		String ytID = "";
		if(testurl.indexOf("youtube.com") > -1){
			// The id runs from after "v=" to the first '&', e.g. "watch?v=abc&t=5" gives "abc".
			// Without "v=" it is what follows the last '/' up to a '?', e.g. "embed/abc?si=x".
			int beg = url.indexOf("v=");
			String videoId = beg > -1 ? url.substring(beg + "v=".length()) : url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
			int ampPos = videoId.indexOf('&');
			if(ampPos > -1)
				videoId = videoId.substring(0, ampPos);
			ytID = videoId;
			// The url is rewritten to the watch form, which the Boxee path sends as its file.
			url = "https://www.youtube.com/watch?v=" + videoId;
		}else if(testurl.indexOf("youtu.be") > -1){
			// A youtu.be link with "v=" is cut like a youtube.com one, e.g.
			// "youtu.be/watch?v=abc&t=5" gives "abc".
			int beg = url.indexOf("v=");
			if(beg > -1){
				String videoId = url.substring(beg + "v=".length());
				int ampPos = videoId.indexOf('&');
				if(ampPos > -1)
					videoId = videoId.substring(0, ampPos);
				ytID = videoId;
				url = "https://www.youtube.com/watch?v=" + videoId;
			}else{
				// Short links without "v=" take what follows the last '/' up to a '?', e.g.
				// "youtu.be/abc?si=x" gives "abc".
				beg = url.lastIndexOf('/');
				ytID = url.substring(beg + "/".length()).split("\\?")[0];
				url = "https://www.youtube.com/watch?v=" + ytID;
			}
		}
		// By this point every YouTube link has been rewritten to contain "youtube.com/", so this
		// test catches both kinds and sends ytID to the plugin.
		if(!IS_BOXEEBOX){
			Map<String, Object>  params = new HashMap<String, Object>();
			JSONObject item = new JSONObject();
			if(url.contains("youtube.com/") || url.contains("youtu.be/"))
				item.put("file", "plugin://plugin.video.youtube/?action=play_video&videoid=" + ytID);
			else if(url.startsWith("http://www.vimeo.com")){
				item.put("file", "plugin://plugin.video.vimeo/?action=play_video&videoid=" + url.substring("http://www.vimeo.com/".length()));
			}else
				item.put("file", url);
			params.put("item", item);
			// The nested item JSONObject is written into the request by jsonKeyValue's
			// JSONStringer branch.
			return callMethod("Player.Open", ID, params).toString();
		}
		JSONObject json = new JSONObject();
		json.put("jsonrpc",  "2.0");
		json.put("id",  ID);
		json.put("method",  "XBMC.Play");
		JSONObject params = new JSONObject();
		params.put("file", url);
		json.put("params", params);
		return writeJSONObjectToSocket(json); 
	}
	
	public String mouseClick(int x, int y) throws Exception {
		if(!IS_BOXEEBOX){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("playerid", ID);
			callMethod("Player.Stop", ID, params);
		}
		// x and y go out as the deltax and deltay of Input.MouseMovement, after the Device.Connect
		// handshake.
		JSONObject json = new JSONObject();
		json.put("jsonrpc",  "2.0");
		json.put("id",  ID);
		json.put("method",  "Input.MouseMovement");
		JSONObject params = new JSONObject();
		params.put("deltax", x);
		params.put("deltay", y);
		json.put("params", params);
		return writeJSONObjectToSocket(json); 
	}
	
	/**
	 * The seek reply is discarded on both paths; the method returns laufzeitVideo's time text,
	 * which is empty if that query fails.
	 */
	public String seekPercentage(int value) throws Exception {
		if(!IS_BOXEEBOX){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("playerid", ID);
			params.put("value", value);
			callMethod("Player.Seek", ID, params);
			return laufzeitVideo();
		}
		JSONObject json = new JSONObject();
		json.put("jsonrpc",  "2.0");
		json.put("id",  ID);
		json.put("method",  "VideoPlayer.SeekPercentage");
		JSONObject params = new JSONObject();
		params.put("value", value);
		json.put("params", params);
		writeJSONObjectToSocket(json); 
		return laufzeitVideo();
	}

	/**
	 * The non-Boxee path reads result.percentage of player 1, while the Boxee reply has the number
	 * directly under result. getInt truncates a fraction, e.g. 42.7 gives 42. A null from
	 * callMethod throws NullPointerException.
	 */
	public int getPercentage() throws Exception {
		String result = "";
		if(!IS_BOXEEBOX){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("playerid", 1);
			params.put("properties", new String[]{"percentage"});
			JSONObject json = callMethod("Player.GetProperties", ID, params);
			return json.getJSONObject("result").getInt("percentage");
		}
		JSONObject json = new JSONObject();
		json.put("jsonrpc",  "2.0");
		json.put("id",  ID);
		json.put("method",  "VideoPlayer.GetPercentage");
		result = writeJSONObjectToSocket(json); 
		return new JSONObject(result).getInt("result");
	}

	/**
	 * Opens a new socket per call and sends Device.Connect with DEVICE_ID. It reads and discards
	 * that one-line reply, then sends the command and returns the next line, or null if the host
	 * closes first. The socket is closed in finally, even when a read throws.
	 */
	public String writeJSONObjectToSocket(JSONObject json) throws Exception {
		Socket theSocket = new Socket(HOST, PORT);
		try {
		PrintStream out = new PrintStream(theSocket.getOutputStream());

		JSONObject aJSONObject = new JSONObject();
		aJSONObject.put("jsonrpc",  "2.0");
		aJSONObject.put("id",  ID);
		aJSONObject.put("method",  "Device.Connect");
		JSONObject params0 = new JSONObject();
		params0.put("deviceid", DEVICE_ID);
		aJSONObject.put("params", params0);
		
		out.println("" +aJSONObject);
		BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream()));
		String response = in.readLine();
		// The command is sent only after the handshake reply has been read, since readLine blocks
		// until that line arrives.
		out.println("" +json); 

		response = in.readLine();

		return response;
		} finally {
			theSocket.close();
		}
		
	} 
	/**
	 * The non-Boxee path delegates to callMethod. The Boxee path sends JSONRPC.Ping on its own
	 * socket without the Device.Connect handshake and reads one line.
	 */
	public String pingToSocket() throws Exception {
		if(!IS_BOXEEBOX)
			return callMethod("JSONRPC.Ping", ID, null).toString();
		Socket theSocket = new Socket(HOST, PORT);
		try {
		PrintStream out = new PrintStream(theSocket.getOutputStream());

		
		JSONObject json = new JSONObject();
		json.put("jsonrpc",  "2.0");
		json.put("id",  ID);
		json.put("method",  "JSONRPC.Ping");

		out.println("" +json);
		BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream()));
		String response = in.readLine();
		if(response == null)
			throw new IOException("Connection closed without a reply");
		// When "result" appears, the key and the two characters after it are skipped and the last
		// two characters dropped, e.g. {"id":1,"jsonrpc":"2.0","result":"pong"} gives pong; other
		// lines are returned whole.
		int beg = response.indexOf("\"result\"");
		if(beg > 0){
			String afterKey = response.substring(beg + "\"result\"".length() + 2);
			response = afterKey.substring(0, afterKey.length() - 2);
		}
		return response;
		} finally {
			theSocket.close();
		}
		
	}
	
	/**
	 * Sends Device.PairChallenge with DEVICE_ID and fixed application fields, without a
	 * Device.Connect first, and returns the single reply line, or null if the connection closes
	 * first.
	 */
	public String firstPairChallengeSocket() throws Exception {
		Socket theSocket = new Socket(HOST, PORT);
		try {
		PrintStream out = new PrintStream(theSocket.getOutputStream());

		JSONObject aJSONObject = new JSONObject();
		aJSONObject.put("jsonrpc",  "2.0");
		aJSONObject.put("id",  ID);
		aJSONObject.put("method",  "Device.PairChallenge");
		JSONObject params = new JSONObject();
		params.put("deviceid", DEVICE_ID);
		params.put("applicationid", "nfobrowser");
		params.put("label", "nfoBrowser");
		params.put("icon", "http://blah.com/test.jpg");
		params.put("type", "tablet");
		aJSONObject.put("params", params);

		out.println("" +aJSONObject);
		BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream()));
		String response = in.readLine();

		return response;
		} finally {
			theSocket.close();
		}
	}
	/**
	 * Sends the given code with the current DEVICE_ID as Device.PairResponse and returns one reply
	 * line.
	 */
	public String secondPairResponseSocket(String code) throws Exception {
		Socket theSocket = new Socket(HOST, PORT);
		try {
		PrintStream out = new PrintStream(theSocket.getOutputStream());

		JSONObject aJSONObject = new JSONObject();
		aJSONObject.put("jsonrpc",  "2.0");
		aJSONObject.put("id",  ID);
		aJSONObject.put("method",  "Device.PairResponse");
		JSONObject params = new JSONObject();
		params.put("deviceid", DEVICE_ID);
		params.put("code", code);
		aJSONObject.put("params", params);
		
		out.println("" +aJSONObject);
		BufferedReader in = new BufferedReader(new InputStreamReader(theSocket.getInputStream()));
		String response = in.readLine();

		return response;
		} finally {
			theSocket.close();
		}
	}
	
	/**
	 * Formats elapsed and total time as hours padded to two spaces plus two-digit minutes and
	 * seconds, e.g. 0:05:07 of 1:30:00 gives " 0:05:07 /  1:30:00". Any failure, including a
	 * missing key or a null reply, is caught and yields "", so callers never see an exception from
	 * here.
	 */
	@SuppressLint("DefaultLocale")
	public String laufzeitVideo() throws Exception{
		String result = "";
		try{
			if(!IS_BOXEEBOX){
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("playerid", 1);
				params.put("properties", new String[]{"time", "totaltime"});
				JSONObject json = callMethod("Player.GetProperties", ID, params);
				JSONObject jsonTime = json.getJSONObject("result").getJSONObject("time");
			    int iStdZeit = jsonTime.getInt("hours");
			    int iMinZeit = jsonTime.getInt("minutes");
			    int iSekZeit = jsonTime.getInt("seconds");
				JSONObject jsonTotaltime = json.getJSONObject("result").getJSONObject("totaltime");
			    int iStdTotal = jsonTotaltime.getInt("hours");
			    int iMinTotal = jsonTotaltime.getInt("minutes");
			    int iSekTotal = jsonTotaltime.getInt("seconds");
			    result = String.format("%2d:%02d:%02d / %2d:%02d:%02d", iStdZeit, iMinZeit, iSekZeit, iStdTotal, iMinTotal, iSekTotal);	    
				return result;
			}
			// The Boxee query goes through simpleCommand and so through the handshake; the flags
			// are appended after the times, e.g. " 0:05:07 /  1:30:00 playing".
			String json = simpleCommand("VideoPlayer.GetTime");
			json = new JSONObject(json).getJSONObject("result").toString(); 
			// the result holds "time" and "total" objects plus the "paused" and "playing" flags
			JSONObject jsonResult = new JSONObject(json);
			JSONObject jsonTime = jsonResult.getJSONObject("time");
		    int iStdZeit = jsonTime.getInt("hours");
		    int iMinZeit = jsonTime.getInt("minutes");
		    int iSekZeit = jsonTime.getInt("seconds");
			JSONObject jsonTotaltime = jsonResult.getJSONObject("total");
		    int iStdTotal = jsonTotaltime.getInt("hours");
		    int iMinTotal = jsonTotaltime.getInt("minutes");
		    int iSekTotal = jsonTotaltime.getInt("seconds");
		    result = String.format("%2d:%02d:%02d / %2d:%02d:%02d", iStdZeit, iMinZeit, iSekZeit, iStdTotal, iMinTotal, iSekTotal);
		    if(jsonResult.getBoolean("paused"))
		    	result += " paused";
		    boolean playing = jsonResult.getBoolean("playing");
		    if(playing)
		    	result += " playing";
			return result;
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * The non-Boxee path returns result.item.label of player 1; the Boxee path returns state.label
	 * cut to the part after its last '/', e.g. "movies/a/b.mkv" gives "b.mkv". A trailing '/' is
	 * ignored by split, so "a/b/" gives "b". Unlike laufzeitVideo, failures propagate to the
	 * caller.
	 */
	public String titelVideo() throws Exception{
		String result = "";
		if(!IS_BOXEEBOX){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("playerid", 1);
			JSONObject json = callMethod("Player.GetItem", ID, params);
			result = json.getJSONObject("result").getJSONObject("item").getString("label");
			return result;
		}
		String json = simpleCommand("VideoPlayer.State");
		json = new JSONObject(json).getJSONObject("result").toString(); 
		JSONObject jsonResult = new JSONObject(json);
		JSONObject jsonState = jsonResult.getJSONObject("state");
		result = jsonState.getString("label");
		if(result.indexOf('/') > -1){
			String[] strAry = result.split("/");
			result = strAry[strAry.length -1];
		}
		return result;
	}
	/**
	 * Tries up to three times, with quiet timeouts of 50, 450 and 1450 ms. It sleeps 2500 ms after
	 * the first failure and 5000 ms after the second, and returns the first parsed reply or null
	 * after the third. An interrupted sleep is ignored.
	 */
	public JSONObject callMethod(String method, int id, Map<String, Object> params) {
	    for (int j=0;j<3;j++)
	    {
	        switch (j)
	        {
	            // Set before callMethodWithRetry starts its watchdog, which reads this value while
	            // the attempt runs.
	            case 0: tcpReadTimeout        = 50;   break;  
	            case 1: tcpReadTimeout        = 450;  break;  
	            case 2: tcpReadTimeout        = 1450; break;  
	            default:  break;
	        }
	        JSONObject retVal = callMethodWithRetry(method, id, params);
	        if(retVal != null)
	        {
	            if(j>0)
	            {
	                System.out.println("JSON was successfully retrieved after attempt #" + (j+1)) ;
	            }
	            return retVal;
	        }
	        else
	        {
	        	System.out.println("JSON Returned was not valid (attempt " + (j+1) + " of 3)" + (j==2 ? "Ending retries, JSON is not valid" : ", will try again... ")) ;
	    		if (j < 2)
				{
					try
					{
						Thread.sleep((j + 1) * 2500);
					}
					catch (Exception ex)
					{
					}
				}
	        }
	    }
	    return null;
	}

	private JSONObject callMethodWithRetry(String method, int id, Map<String, Object> params) {
		// The method name is inserted verbatim, so it must not contain quotes. Pairs come from
		// jsonKeyValue in HashMap order, joined with ", " with the last separator cut off, e.g.
		// {"jsonrpc": "2.0", "method": "Player.Stop", "params": {"playerid":1}, "id": "1"}. The id
		// is sent as a string.
		String json = "{\"jsonrpc\": \"2.0\", \"method\": \"" + method + "\"";
		// If params != null then they have been passed in to the Json Rpc Method in order to execute an action
		// i.e. PLAY_PAUSE
		if((params != null) && (!params.isEmpty()))
		{
			json += ", \"params\": {";
			for (String key : params.keySet()) {
				json += jsonKeyValue(key, params.get(key)) + ", ";
			}
			json = json.substring(0, json.length() - ", ".length());
			json += "}";
		}
		json += ", \"id\": \"" + id + "\"}";
		
		System.out.println("Connecting to JSON-RPC and sending command: " + json);
		StringBuilder connectionBuffer = new StringBuilder();
		try {
			jsonRPCSocket = new Socket(HOST, PORT);
			PrintWriter jsonCommand = new PrintWriter(jsonRPCSocket.getOutputStream());
			// No newline or length marks the request or reply, so the reply is read until the
			// socket closes.
			jsonCommand.print(json);
			jsonCommand.flush();
			// Must be set before the watchdog starts, because run measures the no-data timeout
			// from it.
			tcpInit = System.currentTimeMillis();
		} catch (Exception e) {
			System.out.println("Failed to call " + method + " using XBMC's JSON-RPC interface: " + e);
			return null;
		}
		try {
			System.out.println("Reading response from XBMC");
			BufferedReader rawRead = new BufferedReader(new InputStreamReader(jsonRPCSocket.getInputStream()));
			// One watchdog per attempt; closing the socket ends the loop below with -1 or a
			// SocketException.
			new Thread(this).start();
			char c;
			while(true){
				try{
					int read = rawRead.read();
					// Updated for every character, including the final -1, so run measures quiet
					// time from the last one.
					lastRead = System.currentTimeMillis(); 
					if (read == -1)
						break;
					c = (char) read;
				}catch (SocketException se) {
					if(!socketTimedOut)
						System.out.println("Exception in JSON-RPC interface: " + se);
					break;
				}
				connectionBuffer.append(c);
			}
			// If the host ended the stream, this side closes the socket; the watchdog still waits
			// out tcpReadTimeout, finds it closed and exits.
			if(!socketTimedOut)
				if (jsonRPCSocket != null && !jsonRPCSocket.isClosed()) 
					jsonRPCSocket.close();
			// Spins until the watchdog exits, so an old watchdog cannot close the socket of the
			// next attempt.
			while (waitingForTimeout) {
				// Do Nothing
			}
		} catch (Exception e) {
			System.out.println("Error while reading response (TCP " + PORT + ") from XBMC. Command=" + json + e);
			return null;
		}
		if (PRINT_JSON) {
			System.out.println("Response from " + json + " \r\n" + connectionBuffer);
		}

		try
		{
			// Surrounding whitespace is trimmed; anything that is not one JSON object, such as an
			// empty reply, gives null so callMethod retries.
			return new JSONObject(connectionBuffer.toString().trim());
		}
		catch (Exception ex)
		{
			System.out.println("The response from XBMC is not a valid JSON string:\r\n" + connectionBuffer);
		}
		return null;
	}
	/**
	 * Polls every 50 ms. The 10 ms subtracted from each elapsed time adds slack, e.g. with
	 * tcpReadTimeout 50 the socket closes once more than 60 ms have passed since the last
	 * character.
	 */
	public void run() {
		waitingForTimeout = true;
		while(true){
			if(jsonRPCSocket!=null){
				if(lastRead!=0){ // We've started reading (at least one char has come in)
					long elapsed = System.currentTimeMillis() - 10 - lastRead;
					if(elapsed > tcpReadTimeout){
						System.out.println("No more data received in the last " + elapsed +
								" milliseconds, closing JSON-RPC socket.");
						closeTCPSocket();
						// Resetting lastRead makes the next attempt start in the no-data branch.
						lastRead = 0;
						break;
					}
				}else{ // We've not started reading (no characters started coming in)
					// Before any character arrives the limit is tcpInitializeTimeout, counted from
					// tcpInit.
					long elapsed = System.currentTimeMillis() - 10 - tcpInit ;
					if(elapsed > tcpInitializeTimeout){
						System.out.println("No data was received from XBMC after waiting for " + elapsed/1000 +
								" seconds. Cancelling the request.");
						closeTCPSocket();
						lastRead = 0;
						break;
					}
				}
				
			}
			try{
				Thread.sleep(50);
			}catch (InterruptedException ie) {
				System.out.println("Sleeping failed (this is unexpected): " + ie);
			}
		}
		// Cleared only after the loop ends, which releases the spin in callMethodWithRetry.
		waitingForTimeout = false;
	}
	
	/**
	 * Marks socketTimedOut before closing, so the reader treats its SocketException as the end of
	 * the reply.
	 */
	private void closeTCPSocket(){
		try{
			if(!jsonRPCSocket.isClosed()){
				socketTimedOut = true;
				jsonRPCSocket.close();
			}
		}catch (Exception e) {
			System.out.println("Error closing socket: " + e);
		}
	}
	/**
	 * Returns one "key":value pair without braces. String arrays are written by hand with each
	 * item quoted verbatim, e.g. ("properties", {"time","totaltime"}) gives
	 * "properties":["time","totaltime"], and an empty array gives "key":[]. Other values go
	 * through JSONStringer with the outer braces cut off. On JSONException the result is "".
	 */
	public static String jsonKeyValue(String key, Object value) {
		try {
			if(value instanceof String[]){
				String temp = "\"" + key + "\":[";
				String [] items = (String[])value;
				for (int i = 0; i < items.length; i++) {
					String item = items[i];
					temp += "\"" + item + "\"";
					if(i < items.length - 1)
						temp += ",";
					
				}
				temp += "]";
				return temp;
			}else{
				String braced = new JSONStringer().object().key(key).value(value).endObject().toString();
				return braced.substring(1, braced.length() - 1);
			}
		} catch (JSONException jex) {
			System.out.println("Cannot create JSON key value pair from key:" + key + ", value:"+ value + jex);
		}
		return "";
	}

	/**
	 * The non-Boxee path first sends System.Shutdown over JSON-RPC; both paths then request the
	 * shutdown command over HTTP on port 8800 of HOST. Opening the stream sends the request, the
	 * response is not read, and errors are printed, not thrown.
	 */
	public void ShutDown(){
		if(!IS_BOXEEBOX)
			try {
				simpleCommand("System.Shutdown");
			} catch (Exception e) {
				e.printStackTrace();
			}
		InputStream inputStream = null;
		try {
			String sUrl = "http://" + HOST + ":8800/xbmcCmds/xbmcHttp?command=Shutdown";
			URL url = new URL(sUrl);
			inputStream = url.openStream();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	
	
}
