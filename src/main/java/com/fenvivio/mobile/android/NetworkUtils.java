package com.fenvivio.mobile.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils{

	private static final long API_TOKEN_EXPIRE_TIME = DataUtils.ONE_HOUR * 23;

	/*
	 * Preforms an HTTP request using the specified parameters.
	 * Returns a ServerReturnData object for sending data back to the calling class.
	 */
	public static ServerReturnData HttpRequest(String sUrl, String sType, String sUserAgent, HashMap<String, String> hmParams, String sCookie){
		ServerReturnData oResponse;
		String sResponse = "";
		List<HttpCookie> cookieList = null;
		HttpURLConnection conn = null;

		// An empty or null URL returns an error result without opening a connection. sType must be
		// non-null; a null sType throws inside the try and ends up as the generic error result.
		if((sUrl != null) && (!sUrl.isEmpty())){
			try{
				URL url = new URL(sUrl);
				conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());

				//Set the user-agent if one was provided.
				if((sUserAgent != null) && (!sUserAgent.isEmpty())){conn.setRequestProperty("User-Agent", sUserAgent);}
				if((sCookie != null) && (!sCookie.isEmpty())){conn.setRequestProperty("Cookie", sCookie);} //Set the cookie if needed.
				conn.setRequestProperty("Accept", "*/*"); //Set the MIME type accepted.
				conn.setDoInput(true); //Allow the app to receive data from the server.

				//If a POST request will be sent, prepare the connection for posting fields.
				if(sType.equals("POST")){
					// Must be set before connect(), or the POST body cannot be written later.
					conn.setDoOutput(true);
				}

				//Set any timeout limits.
				conn.setReadTimeout(30000);
				conn.setConnectTimeout(30000);

				//Set the HTTP request type. (POST or GET)
				conn.setRequestMethod(sType);
				conn.setUseCaches(false);
				conn.connect();//Connect to the server.

				//If necessary, prepare/write the fields and add them to the outgoing server request.
				if((hmParams != null) && !hmParams.isEmpty()){
					OutputStream os = conn.getOutputStream();
					OutputStreamWriter oswOutgoingWriter = new OutputStreamWriter(os);//Writes characters to a byte stream based on the encoding scheme used. (Default UTF-8)
					BufferedWriter bwBufferedWriter = new BufferedWriter(oswOutgoingWriter);//Wraps around our output writer and speeds up character encoding. (Default 8K buffer size)
					bwBufferedWriter.write(GetPostDataString(hmParams));
					bwBufferedWriter.flush();
					bwBufferedWriter.close();
				}

				InputStream oIs;

				//If a successful response is received form the server...
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					oIs = conn.getInputStream();
				}
				else{
					//The server responded with an error, collect the error message.
					oIs = conn.getErrorStream();
				}

				//Convert the server response into a string.
				if(oIs != null){
					sResponse = InputStreamToString(oIs);
				}

				//Read any cookies received from the server.
				cookieList = GetResponseCookies(conn);

				//Generate the response object.
				oResponse = new ServerReturnData(conn.getResponseCode(), sResponse, cookieList);
			}
			catch(Exception e){
				if (e instanceof SocketTimeoutException){
					oResponse = new ServerReturnData("Server Connection Timeout: " + e.getMessage());
				}
				else{
					oResponse = new ServerReturnData(e.getMessage());
				}
				// SocketTimeoutException is a subclass of InterruptedIOException, so timeouts and
				// other interrupted reads become error results but are not sent to Crashlytics.
				if (!(e instanceof InterruptedIOException)){
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
			finally{
				if(conn != null){conn.disconnect();}
			}
		}
		else{
			oResponse = new ServerReturnData("Url not provided.");
		}

		return oResponse;
	}

	//Gets any cookie data from the server response.
	private static List<HttpCookie> GetResponseCookies(HttpURLConnection conn){
		List<HttpCookie> cookieList = new ArrayList<>();
		List<String> cookies = conn.getHeaderFields().get("Set-Cookie");

		if((cookies != null)){
			for (String c : cookies){
				cookieList.add(new HttpCookie(conn.getURL().toString(), c));
			}
		}

		return cookieList;
	}

	/**
	 * Builds a form body. Keys are written as given and only values are percent-encoded. For
	 * example, {a:"x y"} gives "a=x%20y". The pair order follows HashMap iteration and is not
	 * stable.
	 */
	private static String GetPostDataString(HashMap<String, String> hmData) {
		StringBuilder sbResult = new StringBuilder();
		boolean bFirst = true;

		for(Map.Entry<String, String> oEntry : hmData.entrySet()){
			if(bFirst){
				bFirst = false;
			}
			else{
				sbResult.append("&");
			}

			sbResult.append(oEntry.getKey());
			sbResult.append("=");
			sbResult.append(Uri.encode(oEntry.getValue()));
		}

		return sbResult.toString();
	}

	/*
	 * Converts the server's return data to a readable string. A read that fails part way throws,
	 * so HttpRequest returns an error result rather than a cut-off response.
	 */
	private static String InputStreamToString(InputStream is) throws IOException {

		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}

		return sb.toString();
	}

	/*
	 * Checks for an active internet connection.
	 */
	public static boolean IsConnected(Context oContext) {
		try{
			ConnectivityManager connectivityManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = null;

			if(connectivityManager != null){
				activeNetwork = connectivityManager.getActiveNetworkInfo();
			}

			return activeNetwork != null && activeNetwork.isConnected();
		}
		catch(Exception oException){
			FirebaseCrashlytics.getInstance().recordException(oException);
			return false;
		}
	}

	/*
	 * Checks for a valid auth token and returns it if available. If the token has been expired,
	 * a new auth token will be requested and returned.
	 */
	public static String GetApiAccessToken(Context oContext){
		String sToken = null;
		SharedPreferences.Editor editor;
		long lTokenExpires;
		
		SharedPreferences sharedPreferences = oContext.getSharedPreferences("STAppData", Context.MODE_PRIVATE);

		lTokenExpires = sharedPreferences.getLong("apiTokenExpiration", 0);
		sToken = sharedPreferences.getString("apiTokenValue", null);
		
		//If the token is missing or has expired, get a new one.
		if((lTokenExpires == 0) || (lTokenExpires <= System.currentTimeMillis()) || (sToken == null)){
			sToken = RequestApiAccessToken(oContext);
			if(sToken != null){
				editor = sharedPreferences.edit();
				editor.putString("apiTokenValue", sToken);
				//Token expires in 23 hrs...
				editor.putLong("apiTokenExpiration", System.currentTimeMillis() + API_TOKEN_EXPIRE_TIME);
				editor.commit();
			}
		}
		
		return sToken;
	}

	/*
	 * Requests a new authentication token from the server.
	 */
	private static String RequestApiAccessToken(Context oContext){
		String sUrl, sResult;
		String sToken = null;
		HashMap<String, String> hmData = new HashMap<>();

		sUrl = oContext.getString(R.string.API_PROTOCOL) + oContext.getString(R.string.API_DOMAIN) + oContext.getString(R.string.API_PORT) + "/token"; //URL to the target API controller.
		hmData.put("client_id", oContext.getString(R.string.ApiClientID));
		hmData.put("client_secret", oContext.getString(R.string.ApiClientSecret));
		hmData.put("grant_type", "client_credentials");

		ServerReturnData oResponse = HttpRequest(sUrl, "POST", null, hmData, null);

		if(oResponse.getErrors() == 0){
			sResult = oResponse.getServerResponse();
			try{
				JSONObject joResponse = new JSONObject(sResult); //Convert the result to a JSON object.
				sToken = joResponse.getString("access_token"); //Retrieve the target variables from the request.
			}
			catch(JSONException e){
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		else{
			FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + NetworkUtils.class.getSimpleName() + ": RequestApiAccessToken error: " + oResponse.getErrorMessage()));
		}

		return sToken;
	}

	/**
	 * Keys are left out when a lookup fails. Callers must handle MagnificationEnabled, TextSize or
	 * HighContrastEnabled being absent.
	 */
	public static HashMap<String, Object> GetAccessibilitySettings(Context oContext){
		HashMap<String, Object> hmData = new HashMap<>();

			// Below API M, captions are always reported as false.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				CaptioningManager oCaptionManager = (CaptioningManager)oContext.getSystemService(Context.CAPTIONING_SERVICE);
				
				hmData.put("CaptionsEnabled", (oCaptionManager!=null) ? oCaptionManager.isEnabled() : false);

			}
			else{
				hmData.put("CaptionsEnabled", false);
			}

			try{
				// getInt throws when the setting does not exist, and the key is then omitted.
				hmData.put("MagnificationEnabled", Settings.Secure.getInt(oContext.getContentResolver(), "accessibility_display_magnification_enabled") == 1);
			}
			catch(Exception oException){
				FirebaseCrashlytics.getInstance().recordException(oException);
			}

			try{
				// Stored as a whole percentage, so fontScale 1.15 gives 115.
				hmData.put("TextSize", Math.round(oContext.getResources().getConfiguration().fontScale * 100));
			}
			catch(Exception oException){
				FirebaseCrashlytics.getInstance().recordException(oException);
			}
		
			//High text contrast is only reachable through reflection.
			AccessibilityManager accessibilityManager = (AccessibilityManager)oContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
			Class cAccessibility = (accessibilityManager != null)?accessibilityManager.getClass():null;
			Method mHCTextMethod = null;
			Object oHCEnableValue = null;
		
			if(cAccessibility != null){
				try{
					mHCTextMethod = cAccessibility.getMethod("isHighTextContrastEnabled");
				}
				catch(NoSuchMethodException oException){
					FirebaseCrashlytics.getInstance().recordException(oException);
				}
			}
			
			try{
				if(mHCTextMethod != null){
					oHCEnableValue = mHCTextMethod.invoke(accessibilityManager);
				}

				// The key is added only when the reflective call returns a Boolean.
				if((oHCEnableValue != null) &&(oHCEnableValue instanceof Boolean)){
					hmData.put("HighContrastEnabled", oHCEnableValue);
				}
			}
			catch(Exception oException){
				FirebaseCrashlytics.getInstance().recordException(oException);
			}
		

		return hmData;
	}

	/**
	 * Device attributes are saved to preferences before the map is built. AppBuild is "" when the
	 * package lookup fails.
	 */
	public static HashMap<String, String> GetDeviceData(Context oContext, ContentResolver oContentResolver, WindowManager oWindowManager) {
		String sDeviceId, sOSVersion, sApiLevel, sGcmToken, sManufacturer, sModel;
		String sAppVersion = "";
		SharedPreferences.Editor editor;

		sDeviceId = Settings.Secure.getString(oContentResolver, Settings.Secure.ANDROID_ID);
		sOSVersion = Build.VERSION.RELEASE;
		sApiLevel = Integer.valueOf(Build.VERSION.SDK_INT).toString();
		sManufacturer = Build.MANUFACTURER;
		sModel = Build.MODEL;

		try{
			PackageInfo pi = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0);
			sAppVersion = "" + pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		SharedPreferences sharedPreferences = oContext.getSharedPreferences("STAppData", Context.MODE_PRIVATE);

		//Save any device attributes that need to be saved in case they are unattainable later (or quicker access).
		editor = sharedPreferences.edit();

		editor.putString("DeviceId", sDeviceId);
		editor.putString("OSVersion", sOSVersion);
		editor.putString("APILevel", sApiLevel);
		editor.putString("AppBuild", sAppVersion);
		editor.putString("Manufacturer", sManufacturer);
		editor.putString("Model", sModel);

		editor.commit();

		//Collect non-Google specific device data.
		HashMap<String, String> hmData = new HashMap<>();
		hmData.put("DeviceId", sDeviceId);
		hmData.put("OSVersion", sOSVersion);
		hmData.put("APILevel", sApiLevel);
		hmData.put("AppBuild", sAppVersion);

		//Retrieve any Google specific data that was previously stored.
		sGcmToken = sharedPreferences.getString("GCMToken", ""); //If the token doesn't exist yet, a blank value will be sent.

		hmData.put("GCMToken", sGcmToken);

		hmData.put("Manufacturer", sManufacturer);
		hmData.put("Model", sModel);

		//Collect device screen data.
		DisplayMetrics outDisplayMetrics = new DisplayMetrics();
		(oWindowManager.getDefaultDisplay()).getMetrics(outDisplayMetrics);

		hmData.put("ScreenDPI", String.valueOf(outDisplayMetrics.densityDpi));
		hmData.put("ScreenWidth", String.valueOf(outDisplayMetrics.widthPixels));
		hmData.put("ScreenHeight", String.valueOf(outDisplayMetrics.heightPixels));
		
		//Collect accessibility settings data.
		HashMap<String, Object> hmAccessibilityData = GetAccessibilitySettings(oContext);
		
		// String.valueOf on a missing key yields the text "null", so every key is always present
		// in the result.
		hmData.put("CaptionsEnabled", String.valueOf(hmAccessibilityData.get("CaptionsEnabled")));
		hmData.put("MagnificationEnabled", String.valueOf(hmAccessibilityData.get("MagnificationEnabled")));
		hmData.put("HighContrastEnabled", String.valueOf(hmAccessibilityData.get("HighContrastEnabled")));
		hmData.put("TextSize", String.valueOf(hmAccessibilityData.get("TextSize")));

		return hmData;
	}
}
