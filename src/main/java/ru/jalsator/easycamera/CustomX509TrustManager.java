/*
 * Decides whether a camera's TLS certificate is accepted for a WebView SslErrorHandler.
 * checkServerTrusted loads each certificate under the X509Certificate assets folder and compares
 * the leaf chain[0] against them, calling handler.proceed on a match. Otherwise
 * cameraNotTrustedSSLCertificateWarning proceeds silently if the leaf's Base64 equals the value
 * stored under DISABLED_SSL_MSG_<camNum>; if not, it asks the user. "yes" stores the certificate,
 * while "no" switches camerasData to plain http and deletes the stored value. The certificate
 * field is set in checkServerTrusted and then read by the warning and its dialog.
 */
package ru.jalsator.easycamera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CustomX509TrustManager implements X509TrustManager{

    SslErrorHandler handler;
    SharedPreferences sPref;
    CamerasData camerasData;
    Context context;
    TextView sslStatus;
    /**
     * Never reset to false, so after one match this instance skips the warning on later checks.
     */
    boolean isCertificateOK = false;
    String certificate;		//сертификат камеры (Base64), который запоминает ответ "yes"
    
    public CustomX509TrustManager(SslErrorHandler handler, SharedPreferences sPref, CamerasData camerasData, Context context, TextView sslStatus) {
    	this.handler = handler;
    	this.sPref = sPref;
    	this.camerasData = camerasData;
    	this.context = context;
    	this.sslStatus = sslStatus;
    }
    
    /**
     * Rebuilds an X509Certificate from the SslError through the bundle key "x509-certificate".
     * Returns null if the bundle has no bytes or parsing fails.
     */
    public X509Certificate getCurrentCertificate(SslError error) {
        
        final byte[] certBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
  
        if (certBytes == null)
            return null;

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
            return (X509Certificate) cert;
        } catch (CertificateException e) {
            return null;
        }
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	X509Certificate[] trustedCerts = null;

    	try{
    		// list gives bare file names, which is why open adds the "X509Certificate/" prefix.
    		String[] fileList = context.getAssets().list("X509Certificate");					//получам список файлов с сертификатами
    		trustedCerts = new X509Certificate[fileList.length];								//создаем масив сертификатов
    		
    		if (fileList!=null) {
    			for(int i=0; i< fileList.length; i++) {											//генерируем сертификаты из файлов
    				// A file that fails to parse throws into the generic catch. Its slot and all
    				// later slots stay null, and the loop below skips nulls.
    				trustedCerts[i] = (X509Certificate) cf.generateCertificate(new BufferedInputStream(context.getAssets().open("X509Certificate/"+fileList[i])));
    			}
    		}
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    	catch(Exception e){
    	}
    	// These argument checks run only after the assets have been loaded.
    	if (chain == null || chain.length==0){
    		throw new IllegalArgumentException("null or zero-length certificate chain");
    	}
    	if (authType == null || authType.length()==0){
    		throw new IllegalArgumentException("null or zero-length authentication type");
    	}
    	// NO_WRAP keeps the encoding on one line, so it can be compared exactly with the string
    	// saved in preferences.
    	if (chain[0] != null) certificate = Base64.encodeToString(chain[0].getEncoded(), Base64.NO_WRAP);

    	if ((trustedCerts!= null) && (chain[0] != null)){
    		for(int i=0; i<trustedCerts.length; i++) {											//сравниваем полученный с камеры сертификат с загруженными
    			if (trustedCerts[i] != null) {
    				// Certificate.equals compares the encoded bytes, so only an exact byte match
    				// of the leaf is accepted.
    				if (chain[0].equals(trustedCerts[i])) {
    					isCertificateOK = true;
    					handler.proceed();
    					break;
    				}
    			}
    		}
    	}
    	
		if (!isCertificateOK) {		 //если сертификат не прошел проверку
			cameraNotTrustedSSLCertificateWarning(handler);
		}
    	
    }
     
    @Override
    public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {   
    }
     
    @Override
    public X509Certificate[] getAcceptedIssuers() {     
        return null;
    }
    
    /**
     * Called with the same handler that checkServerTrusted received. Either it calls proceed
     * directly or it shows a yes/no dialog whose buttons call proceed or cancel.
     */
    public void cameraNotTrustedSSLCertificateWarning(final SslErrorHandler handler){
    	
    	// The key is per camera and stores the whole certificate. A camera that presents a
    	// different certificate will not match and is asked again.
    	if (certificate != null && certificate.equals(sPref.getString("DISABLED_SSL_MSG_" + camerasData.camNum, null))) {
    		handler.proceed();
    	}
    	else {
    		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		// The dialog text is chosen by API level, using one string resource for API 14 and up
    		// and another for older versions.
    		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    			builder.setMessage(Html.fromHtml(context.getString(R.string.camera_ssl_error_msg)));
    		}
    		else {
    			builder.setMessage(Html.fromHtml(context.getString(R.string.camera_ssl_error_msg_gingerbread)));
    		}
    		
    		builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				handler.proceed();
    				SharedPreferences.Editor editor = sPref.edit();
    				// commit writes synchronously, so the stored value is in place before the next
    				// check reads it.
    				editor.putString("DISABLED_SSL_MSG_" + camerasData.camNum, certificate);
    				editor.commit();
    			}
    		});
    		builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				camerasData.http = "http";
    				// The port comes from "camera_port_<camNum>", defaulting to "88". A
    				// non-numeric stored value makes parseInt throw NumberFormatException.
    				// portMedia is set to the same port.
    				camerasData.port =  Integer.parseInt(sPref.getString("camera_port_"+camerasData.camNum, "88"));
    				camerasData.portMedia = camerasData.port;
    				// Rebuilds the base command URL over http with the user name and password
    				// URI-encoded. It ends in "&cmd=" so a command name can be appended.
    				camerasData.cam = camerasData.http + "://"+ camerasData.ip + ":" + Integer.toString(camerasData.port) + "/cgi-bin/CGIProxy.fcgi?usr="+ Uri.encode(camerasData.usr)+"&pwd="+ Uri.encode(camerasData.pwd) + "&cmd=";
    	    		sslStatus.setText(R.string.camera_ssl_off_text);
    	    		// An alpha of 127 draws the text in half-transparent white.
    	    		sslStatus.setTextColor(Color.argb(127, 255,255, 255));
    	    		camerasData.cameraConnected = false;
    	    		camerasData.getSettingsEnable = false;
    				handler.cancel();
    				SharedPreferences.Editor editor = sPref.edit();
    				// Removing the saved certificate means the next untrusted connection to this
    				// camera asks again.
    				editor.remove("DISABLED_SSL_MSG_" + camerasData.camNum);
    				editor.commit();
    			}
    		});
    		AlertDialog dialog = builder.create();
    		dialog.show();
    	}
    }

}
