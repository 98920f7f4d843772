package ru.jalsator.easycamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.ipc.camera.CameraServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the camera stand-in for each test and plays the WebView's part, which Robolectric's WebView
 * does not: it fetches the page a WebView was told to load, tells the WebView's client that the page
 * finished and hands the page's body to the JavaScript interface that the client's script calls.
 */
public abstract class CameraTestSupport {
    static final Pattern SCRIPT = Pattern.compile("cameraGetSettings\\([^,]+, '([^']*)', (\\d+)\\)");

    CameraServer camera;
    SharedPreferences prefs;
    ActivityController<CamerasView> controller;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraServer(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCamera() {
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }

    void setCamera(String nn, String name, String usr, String pwd, String protokol) {
        prefs.edit().putString("camera_name_" + nn, name).putString("camera_ip_" + nn, "127.0.0.1")
                .putString("camera_port_" + nn, String.valueOf(camera.port())).putString("camera_usr_" + nn, usr)
                .putString("camera_pwd_" + nn, pwd).putString("camera_protokol_" + nn, protokol).commit();
    }

    CamerasView openCamera(String camNum) {
        controller = Robolectric.buildActivity(CamerasView.class, new Intent().putExtra("cam_num", camNum)).setup();
        return controller.get();
    }

    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Loads the page the WebView was last told to load, as a WebView does, and returns its URL. */
    String playWebView(WebView webView) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        String body = fetch(url);
        String before = shadow.getLastEvaluatedJavascript();
        shadow.getWebViewClient().onPageFinished(webView, url);
        String script = shadow.getLastEvaluatedJavascript();
        if (script != before) {
            Matcher m = SCRIPT.matcher(script);
            if (!m.find()) throw new AssertionError(script);
            // a WebView shows a text page as escaped text in a <pre>
            String innerHtml = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">"
                    + body.replace("<", "&lt;").replace(">", "&gt;") + "</pre>";
            ((CamerasView.GetCameraSettingsJavaScriptInterface) shadow.getJavascriptInterface("AndroidGetSettings"))
                    .cameraGetSettings(innerHtml, m.group(1), Integer.parseInt(m.group(2)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    /** Plays the settings WebView of camera index i until the app has loaded the camera's settings. */
    void loadSettings(CamerasView view, int i) throws Exception {
        String played = null;
        while (!view.camerasData[i].getSettings.equals("loaded")) {
            final String last = played;
            idleUntil("a settings page", () -> {
                String url = shadowOf(view.webViewCameraGetSettings[i]).getLastLoadedUrl();
                return url != null && !url.equals(last);
            });
            played = playWebView(view.webViewCameraGetSettings[i]);
        }
    }
}
