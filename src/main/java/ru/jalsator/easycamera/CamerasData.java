/*
 * Holds the connection settings and run-time state of one camera. The constructor reads each
 * setting from SharedPreferences under a key made of a prefix and the camera number, and falls
 * back to a default when the value is missing, empty or can't be parsed. It then derives the
 * scheme, ports and base command URL from those values. The other fields start in a fixed state
 * and are changed by other code, such as the error flag and retry counter that CameraWebViewClient
 * updates.
 */
package ru.jalsator.easycamera;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CamerasData
{
	String camNum;
	int devType;
	String cameraName;
	String ip;
	boolean isConfigured;
	int port;
	int portMedia;
	String usr;
	String pwd;
	String streamProtokol;
	int streamType;
	String cameraFlipMirror;
	String http;
	Double interval;
	int cameraAspectRatio;
	String getMotionDetectConfigType;
	String setMotionDetectConfigType;
	String mdCameraParams;
	String mdActualParams;
	String cameraImageState;
	String infraLedState;
	String mode;
	String motionDetectAlarm;
	String isFlip;
	String isMirror;
	String userPrivilege;

	boolean getSettingsEnable;
	/**
	 * Set when the settings page load fails and cleared on each resource load; while it is true,
	 * the page body is not handed over.
	 */
	boolean onReceivedErrorSettingsState;
	/**
	 * Counts the retries made for the current settings request; it is checked against the retry
	 * limit and reset to 0 after a page succeeds.
	 */
	int onReceivedErrorSettings;
	int portWebXML;
	int portMediaXML;
	boolean getPortWebXML;
	boolean getPortMediaXML;
	Map<String, String> hashmapCameraSettings;
	Boolean isUserAdmin;
	boolean cameraConnected;
	boolean cameraFirstConnection;
	String getSettings;
	boolean audioState;
	boolean audioStateBeforeRecordVideo;
	boolean recordVideoState;
	boolean loggedIn;
	boolean startVideoStream;

	String cam;
	
	public CamerasData(String camNumLocal, int camMatrix, SharedPreferences sPref)
	{
		this.camNum = camNumLocal;
		this.devType = 1;
		// getString throws if the value stored under the key is not a String; each read here
		// catches that and uses the default instead.
		try{ this.cameraName = sPref.getString("camera_name_"+camNumLocal, ""); }   
		catch(Exception e){ this.cameraName = ""; }
		
		try{ this.ip = sPref.getString("camera_ip_"+camNumLocal, ""); }   
		catch(Exception e){ this.ip = ""; }
		// A camera counts as configured only when a non-empty IP is stored.
		if(!this.ip.equals("")) this.isConfigured = true;
		else this.isConfigured = false;
		
		// An empty or non-numeric port fails to parse and falls back to 88.
		try{ this.port = Integer.parseInt(sPref.getString("camera_port_"+camNumLocal, "")); }   
		catch(Exception e){ this.port = 88; }
		this.portMedia = this.port;
		
		try{ this.usr = sPref.getString("camera_usr_"+camNumLocal, ""); }   
		catch(Exception e){ this.usr = ""; }
			
		try{ this.pwd = sPref.getString("camera_pwd_"+camNumLocal, ""); }   
		catch(Exception e){ this.pwd = ""; }
		
		String cameraProtokol = "h264"; // initial assumption
		try { if(!sPref.getString("camera_protokol_"+camNumLocal, "").equals("")) cameraProtokol = sPref.getString("camera_protokol_"+camNumLocal, ""); }   
		catch(Exception e){}
		this.streamProtokol = cameraProtokol;
		
		String cameraStreamType = "1"; // initial assumption
		try { if(!sPref.getString("camera_stream_type_"+camNumLocal, "").equals("")) cameraStreamType = sPref.getString("camera_stream_type_"+camNumLocal, ""); }   
		catch(Exception e){}
		try{ this.streamType = Integer.parseInt(cameraStreamType); }   
		catch(Exception e){ this.streamType = 1; }
		
		String cameraFlipMirrorTemp = "0"; // initial assumption
		try { if(!sPref.getString("camera_flip_mirror_"+camNumLocal, "").equals("")) cameraFlipMirrorTemp = sPref.getString("camera_flip_mirror_"+camNumLocal, ""); }	
		catch(Exception e){}
		this.cameraFlipMirror = cameraFlipMirrorTemp;
		
		String cameraSSL = "0"; // initial assumption
		try { if(!sPref.getString("camera_ssl_"+camNumLocal, "").equals("")) cameraSSL = sPref.getString("camera_ssl_"+camNumLocal, ""); }   
		catch(Exception e){}
		
		String cameraSSLPort = "443"; // initial assumption
		try { if(!sPref.getString("camera_ssl_port_"+camNumLocal, "").equals("")) cameraSSLPort = sPref.getString("camera_ssl_port_"+camNumLocal, ""); }   
		catch(Exception e){}
		
		// HTTPS is used only with the h264 protocol. With camera_ssl set to "1" and h264, the SSL
		// port replaces the plain one, falling back to 443 if it can't be parsed, and the media
		// port follows it.
		if(cameraSSL.equals("1") && this.streamProtokol.equals("h264"))
		{
			this.http = "https";
			try{ this.port = Integer.parseInt(cameraSSLPort); }
			catch(Exception e){ this.port = 443; }
			this.portMedia = this.port;
		}
		else this.http = "http";
		
		double camInterval = 0;
		// The stored value is multiplied by 1000, so "2.5" gives 2500.0. "200" gives 200000.0,
		// which is above 100000 and so becomes 0, as do negative and unparsable values.
		try { camInterval = Double.parseDouble(sPref.getString("camera_fps_"+camNumLocal, ""))*1000; if(camInterval > 100000 || camInterval < 0) camInterval = 0; }   
		catch(Exception e){}
		this.interval = camInterval;

		String camAspectRatio = "0"; // initial assumption
		try { if(!sPref.getString("camera_aspect_"+camNumLocal, "").equals("")) camAspectRatio = sPref.getString("camera_aspect_"+camNumLocal, ""); }   
		catch(Exception e){}
		try{ this.cameraAspectRatio = Integer.parseInt(camAspectRatio); }   
		catch(Exception e){ this.cameraAspectRatio = 0; }

		this.getMotionDetectConfigType = "getMotionDetectConfig";
		this.setMotionDetectConfigType = "setMotionDetectConfig";
		this.mdCameraParams = "";
		this.mdActualParams = "";
		this.cameraImageState = "";
		this.infraLedState = "";
		this.mode = "";
		this.motionDetectAlarm = "";
		this.isFlip = "";
		this.isMirror = "";
		this.userPrivilege = "";
		
		this.getSettingsEnable = false;
		this.onReceivedErrorSettingsState = false;
		this.onReceivedErrorSettings = 0;
		// The XML ports start equal to the ports resolved above, including the SSL port when HTTPS
		// was chosen.
		this.portWebXML = port;
		this.portMediaXML = portMedia;
		this.getPortWebXML = false;
		this.getPortMediaXML = false;
		this.hashmapCameraSettings = new HashMap<String, String>();
		this.isUserAdmin = false;
	
		this.cameraConnected = false;
		this.cameraFirstConnection = true;
		this.getSettings = "not_loaded";
		this.audioState = false;
		this.audioStateBeforeRecordVideo = false;
		this.recordVideoState = false;
		this.loggedIn = false;
		this.startVideoStream = false;
		
		this.cam = this.http + "://" + this.ip + ":" + Integer.toString(this.port)+"/cgi-bin/CGIProxy.fcgi?usr="+Uri.encode(this.usr)+"&pwd="+Uri.encode(this.pwd)+"&cmd=";
	}
}
