/*
 * Checks whether a camera URL answers over HTTP and returns two numbers: the response code, and an
 * authorization level read from a login reply. getCameraResponse first calls isOnline. If a
 * network is up, it makes one GET request, appending "logIn" to the URL when a status is
 * requested. It reads the body only when the code is 200 and a status was asked for. The finally
 * block releases whichever reader and connection were opened.
 */
package ru.jalsator.easycamera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CheckCameraConnection {
    
    final static String LOG_TAG = "myLogs"; 

    // Получение информации о возможности соединения с камерой и статусе авторизации
	public int[] getCameraResponse(Context context, String urlstring, int timeout, boolean getStatus) {   		// getStatus = false - тестирование соединения. getStatus = true - получение статуса авторизации
	    HttpURLConnection  urlConnection = null;
	    BufferedReader reader = null;
	    // status[0] is the response code. It stays 0 unless getResponseCode returns or an
	    // SSL-related IOException sets it to 200. status[1] is the privilege: -3 means no network,
	    // -2 means a network but no body was parsed, -1 means a body with no known tag, and 0 to 2
	    // is the tag value.
	    int [] status = new int[2];
	    status[0] = 0;
	    status[1] = -3;
	    if (isOnline(context)) {
	        status[1] = -2;
	    	try {
	    		if (getStatus) {
	    			// This is plain concatenation, so the caller's URL must already end where a
	    			// command name goes. For example, a base ending in "cmd=" becomes "cmd=logIn".
	    			urlstring = urlstring + "logIn";						//получаем статус с помощью входа в неавторизованном режиме
	    		}
	            URL url = new URL(urlstring);
	            urlConnection = (HttpURLConnection ) url.openConnection();
	            urlConnection.setRequestMethod("GET");
	            urlConnection.setConnectTimeout(timeout);
	            urlConnection.setReadTimeout(timeout);
	            status[0] = urlConnection.getResponseCode();
	            // HttpURLConnection returns -1 when the reply is not valid HTTP; the camera is
	            // still counted as reachable.
	            if (status[0] == -1) {
	            	status[0] = 200;
	            }
	            if ((status[0] == 200) && (getStatus)) {					//если камера доступна и получаем статус авторизации
	            	InputStream inputStream = urlConnection.getInputStream();
		            reader = new BufferedReader(new InputStreamReader(inputStream));	            
		            StringBuilder buf= new StringBuilder();
		            String line;
		            while ((line = reader.readLine()) != null) {
		                buf.append(line + "\n");
		            }
		            String data = buf.toString();
		            // Tags are tested from 2 down to 0, so a body holding several tags gets the
		            // highest one.
		            if (data.contains("<privilege>2</privilege>")){
		            	status[1] = 2;				//administrator
		            }
		            else if(data.contains("<privilege>1</privilege>")){
		            	status[1] = 1;				//operator
		            }
		            else if(data.contains("<privilege>0</privilege>")){			//visitor
		            	status[1] = 0;
		            }
		            else {
		            	status[1] = -1;
		            }
	            }
	        } catch (MalformedURLException ex) {
	            ex.printStackTrace();
	        } catch (IOException ex) {
	        	try {
	        		// An IOException whose text mentions javax.net.ssl, or an IOException that
	        		// says "was not verified", still marks the camera as reachable (200).
	        		// status[1] stays -2 in that case.
	        		if (ex.toString().toLowerCase().contains("javax.net.ssl")) {	//SSL сертификат не обрабатывается но камера онлайн
	        			status[0] = 200;
		            }
	        		else if ((ex.toString().toLowerCase().contains("java.io.ioexception")) && (ex.toString().toLowerCase().contains("was not verified"))) {
	        			status[0] = 200;
	        		}
	        	}
	        	catch(Exception e) {
	        		
	        	}
	            ex.printStackTrace();
	        }  catch (Exception ex) {
	        	ex.printStackTrace();
	        } finally {
	            // This runs on success and on every exception, so the stream and socket are freed
	            // even when parsing fails partway.
	            if (reader != null) {
	                try {
	                    reader.close();
	                } catch (IOException e) {
	                }
	            }
	            if (urlConnection != null) {
	                urlConnection.disconnect();
	            }
	        }
		}
		return status;
	}

	// проверка наличия интернета 
	public boolean isOnline(Context context) {
	    // isOnline returns false when there is no active network, meaning getActiveNetworkInfo
	    // returned null. A network that is still connecting counts as online.
	    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}
	
}
