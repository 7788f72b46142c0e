package com.Company.hungryHaven;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Sends one conversion request off the main thread. An AsyncTask instance runs only once, so each
 * send needs a new object.
 */
public class CakeMobileConversions extends AsyncTask<String, String, String>{

	private ArrayList<String> keysList = new ArrayList<String>();
	private String baseURL = null;
	private boolean isDebugMode = false;
	private Context myContext = null;
	private int stepNumber = -1;
	
	public static final String PREFS_NAME = "CAKE_CONVERSION_PREFERENCES_TAG";
	public static final String REQU_ID_KEY = "SESSION_REQUEST_ID";
	
	/*
	 * CakeMobileConversions constructor
	 */
	
	public CakeMobileConversions(String conversionBaseURL, Context context)
	{
		// Whitespace is stripped because the URL is built by plain concatenation with no encoding.
		baseURL = conversionBaseURL.replaceAll("\\s", "");
		myContext = context;
	}
	
	/*
	 * setDebugMode lets you set if this conversion is test mode or not. If set to true, the install conversion is sent
	 * every time, without checking the network or whether it was sent before. The default value of this value is false.
	 */
	
	public void setDebugMode(boolean isDebug)
	{
		isDebugMode = isDebug;
	}
	
	/*
	 * addConversionKey will add a new key to the keys array. You can add multiple keys.
	 */
	
	public void addConversionKey(String conversionKey)
	{
		keysList.add(conversionKey.replaceAll("\\s", ""));
	}
	
	
	public void setRequestID(String reqIDString)
	{		
		String reqID = reqIDString.replaceAll("\\s", "");

		SharedPreferences settings = myContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString(REQU_ID_KEY,reqID);
		prefsEditor.commit();
	}
	
	public String getRequestID()
	{
		SharedPreferences settings = myContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns null until a response has supplied an id; the r parameter is then left out.
		return settings.getString(REQU_ID_KEY, null);
	}
	
	
	public boolean isOnline ()
	{
		ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable() && ni.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	
	/*
	 * sendInstallConversion: wrapper for system to call to send download conversion / install conversion
	 */
	
	public void sendInstallConversion()
	{
		if ( shouldSendConversion())
		{
			if (baseURL == null)
			{
				System.out.println("No conversion sent, base url is null");
			}
			else
			{
				this.execute(baseURL);
			}
			
		}
		else
		{
			System.out.println("Install Conversion already sent so not sending.");
		}
	}
	
	/*
	 * sendStepConversion: wrapper for system to call send step conversion with optional step number
	 */
	
	public void sendStepConversion(int step)
	{
		stepNumber = step;
		// Unlike the install conversion, steps skip the sent-before flag and are sent again on
		// each call when online.
		if (isOnline())
		{
			this.execute(baseURL);
		}
	}
	
	
	private boolean shouldSendConversion()
	{
		boolean shouldSend = true;
		//in test mode the conversion is always sent
		if (!isDebugMode)
		{
			//We are in live mode, but we need to make sure user has Internet.
			if (isOnline())
			{
				//check if we've sent already before
				SharedPreferences settings = myContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// The flag is stored before the request is made, so later launches never resend,
				// whatever the outcome of this one.
				boolean hasSent = settings.getBoolean("hasSentAlready", false);
				if (!hasSent)
				{
					SharedPreferences.Editor prefsEditor = settings.edit();
					prefsEditor.putBoolean("hasSentAlready", true);
					prefsEditor.commit();
				}
				else
				{
					shouldSend = false;
				}
			}
			else
			{
				//No Internet, do not send
				shouldSend = false;
				System.out.println("No network connection so not sending conversion");
			}
		}
		
		return shouldSend;
	}
	
	/*
	 * buildFinalUrl: builds the final URL from the given URL, all keys, the stored request id and the step number
	 */
	
	private String buildFinalUrl(String baseURL)
	{
		StringBuilder finalString = new StringBuilder (baseURL);
		
		//Add Keys
		for (String key : keysList)
		{
			// Every parameter starts with &, so the base URL must already hold a query string.
			finalString.append("&k=" + key);		
		}
		
		//Check if request id exists
		if (getRequestID() != null)
		{
			finalString.append("&r=" + getRequestID());
		}
		
		// Added only if absent, so a base URL that already has f=pb doesn't get it twice.
		if (!finalString.toString().contains("f=pb"))
		{
			finalString.append("&f=pb");
		}

		// -1 marks no step, which is the install case.
		if (stepNumber != -1)
		{
			finalString.append("&s=" + stepNumber);
		}
		
		System.out.println("Conversion URL: " + finalString.toString());
		
		return finalString.toString();
	}
	
	
	public void parseResponseString(String response)
	{
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
	        parser.setInput(new StringReader(response));
	        int eventType = parser.getEventType();
	        
	        // A parse error ends the loop early; an id stored before it stays stored.
	        while(eventType != XmlPullParser.END_DOCUMENT)
	        {
	        	if(eventType == XmlPullParser.START_TAG)
	        	{       		
	        		if(parser.getName().equalsIgnoreCase("request_session_id"))
	        		{
	        			String valueString = parser.nextText();
	        			System.out.println("Request ID Found and Stored: " + valueString);
	        			// A later request_session_id element overwrites an earlier one.
	        			setRequestID(valueString);
	        		}
	        	}
	        	
	        	eventType = parser.next();
	        }
		} catch (XmlPullParserException e) {
		} catch (IOException e2) {
		}
	}
	
	
	private String getIpAddress()
	{	
		try 
        {
                URL whatismyip = new URL("http://checkip.amazonaws.com");
                BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
                try {
                	return in.readLine();
                } finally {
                	in.close();
                }
        }
        catch (MalformedURLException m) {    }
        catch (IOException e) {}
		
		// An empty IP still lets the conversion go out, with the ip parameter left blank.
		return "";
	}
	
	
	@Override
	protected String doInBackground(String... uri)
	{

		//make the call to send the conversion.
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
		String responseString = null;
		
		String ip = getIpAddress();

		try {
			response = httpclient.execute(new HttpGet(buildFinalUrl(uri[0] + ip)));
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
				parseResponseString(responseString);
			}
			else
			{
				//Closes the connection.
				response.getEntity().getContent().close();
				// Non-200 replies go to the same log path as network errors, and null is returned.
				throw new IOException(statusLine.getReasonPhrase());
			}
		} 
		catch (ClientProtocolException e)
		{
			System.out.println("Conversion error " + e.getLocalizedMessage());
		} 
		catch (IOException e)
		{
			System.out.println("Conversion error " + e.getLocalizedMessage());
		}

		return responseString;
	}
	
	
}
