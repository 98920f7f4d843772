/*
 * Drives the WebView that fetches settings for one camera, picked by cameraIndex in the shared
 * CamerasData and WebView arrays. A load error marks that camera's entry and reloads the same URL
 * with a new random nocashe value, up to NUMBER_TRY_GET_XML times, and each resource load clears
 * the mark. When a page finishes while settings are requested and no error stands, the page body,
 * a setting type read from the URL and the camera index go to the page's AndroidGetSettings
 * JavaScript object. SSL errors are handed to a CustomX509TrustManager built for each error.
 */
package ru.jalsator.easycamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

class CameraWebViewClient extends WebViewClient
{
	int cameraIndex;
	CamerasData[] camerasData;
	WebView[] webViewCameraGetSettings;
	final int NUMBER_TRY_GET_XML;
	SharedPreferences sPref;
	Context context;
	TextView sslStatus;
	
	public CameraWebViewClient(int cameraIndex, CamerasData[] camerasData, WebView[] webViewCameraGetSettings, int NUMBER_TRY_GET_XML, SharedPreferences sPref, Context context, TextView sslStatus)
	{
		this.cameraIndex = cameraIndex;
		this.camerasData = camerasData;
		this.webViewCameraGetSettings = webViewCameraGetSettings;
		this.NUMBER_TRY_GET_XML = NUMBER_TRY_GET_XML;
		this.sPref = sPref;
		this.context = context;
		this.sslStatus = sslStatus;
	}
	
	@Override
    public void onLoadResource(WebView view, String url)
    {
        // Cleared on every resource load, so an error from an earlier attempt does not block
        // onPageFinished for the retry that follows it.
        this.camerasData[this.cameraIndex].onReceivedErrorSettingsState = false;
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
		// Set before the retry check, so onPageFinished for the failed page skips handing over its
		// body even after the retries are used up.
		camerasData[this.cameraIndex].onReceivedErrorSettingsState = true;
        
        // Retry the failed request a limited number of times
        if(camerasData[this.cameraIndex].onReceivedErrorSettings < NUMBER_TRY_GET_XML)
        {
        	this.camerasData[this.cameraIndex].onReceivedErrorSettings++;
        	String myFailingUrl;
        	try
        	{
        		// Cuts off the previous cache-buster, so "...cmd=x&nocashe=123" becomes
        		// "...cmd=x". Without the marker indexOf returns -1, substring throws, and the
        		// catch keeps the whole URL.
        		myFailingUrl = failingUrl.substring(0, failingUrl.indexOf("&nocashe="));
        	}
        	catch(Exception ex)
        	{
        		myFailingUrl = failingUrl;
        	}
        	
        	// Reload with a fresh cache-busting parameter.
			this.webViewCameraGetSettings[this.cameraIndex].loadUrl(myFailingUrl + "&nocashe=" + randInt());
        }
    }
	
	//Pass the loaded page body to the getSettings JavaScript interface.
	@Override
	public void onPageFinished(WebView view, String url)
	{
		// Both conditions must hold. getSettingsEnable is cleared at once so one request hands its
		// body over only once, and the retry counter goes back to 0 so the next request gets the
		// full NUMBER_TRY_GET_XML attempts.
		if(this.camerasData[this.cameraIndex].getSettingsEnable && !this.camerasData[this.cameraIndex].onReceivedErrorSettingsState)
		{
			this.camerasData[this.cameraIndex].getSettingsEnable = false;
			this.camerasData[this.cameraIndex].onReceivedErrorSettings = 0;

            String settingType = "";
            try
			{
                // The first "getSettings=" marker found in the URL picks the type; a URL with none
                // of them leaves the type empty.
                if(url.contains("getSettings=logIn")) settingType = "logIn";
                else if(url.contains("getSettings=getPortInfo")) settingType = "getPortInfo";
                else if(url.contains("getSettings=getImageSetting")) settingType = "getImageSetting";
                else if(url.contains("getSettings=getInfraLedConfig")) settingType = "getInfraLedConfig";
                else if(url.contains("getSettings=getDevState")) settingType = "getDevState";
                else if(url.contains("getSettings=getMotionDetectConfig")) settingType = "getMotionDetectConfig";
                else if(url.contains("getSettings=getMirrorAndFlipSetting")) settingType = "getMirrorAndFlipSetting";
                else if(url.contains("getSettings=getPTZPresetPointList")) settingType = "getPTZPresetPointList";
			}
			catch(Exception ex)
			{
				// Ignored: the settings are still passed on with an empty type.
            }
			finally
			{
                // evaluateJavascript exists from KitKat (API 19); older versions run the same call
                // through a javascript: URL. Either way the call goes to the settings WebView at
                // cameraIndex, not to the view passed in.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    webViewCameraGetSettings[this.cameraIndex].evaluateJavascript("window.AndroidGetSettings.cameraGetSettings(document.body.innerHTML, '"+settingType+"', " + this.cameraIndex + ");", null);
                }
                else webViewCameraGetSettings[this.cameraIndex].loadUrl("javascript:window.AndroidGetSettings.cameraGetSettings(document.body.innerHTML, '"+settingType+"', " + this.cameraIndex + ");");
			}
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // A new trust manager is built for each error and given the handler, so it can decide on
        // the connection for this camera.
        CustomX509TrustManager tm = new CustomX509TrustManager(handler, sPref, camerasData[cameraIndex], context, sslStatus);
        X509Certificate[] chain = { tm.getCurrentCertificate(error) };

        try
        {
            // Any exception thrown by the check ends in the same
            // cameraNotTrustedSSLCertificateWarning call; the three catches differ only in the
            // text they log.
            tm.checkServerTrusted(chain, "RSA"); //Try connect with original camera SSL error certificate
        }
        catch (IllegalArgumentException ex)
        {
            Log.d(LOG_TAG, "IllegalArgumentException");
            tm.cameraNotTrustedSSLCertificateWarning(handler);
        }
        catch (CertificateException ex)
        {
            Log.d(LOG_TAG, "CertificateException");
            tm.cameraNotTrustedSSLCertificateWarning(handler);
        }
        catch (Exception ex)
        {
            Log.d(LOG_TAG, "Exception");
            tm.cameraNotTrustedSSLCertificateWarning(handler);
        }
    }

	static final String LOG_TAG = "myLogs";
	
	Random rand = new Random();

	/**
	 * Returns 0 to 99999999, used as the nocashe value so each retry URL differs from the one
	 * before.
	 */
	private int randInt()
	{
		return rand.nextInt(100000000);
	}
}
