// Stand-in for the IP camera itself (a device, not to be had here): a small HTTP server on 127.0.0.1
// that answers /cgi-bin/CGIProxy.fcgi?usr=U&pwd=P&cmd=COMMAND like the camera does. It checks usr/pwd
// against its accounts (admin/admin administrator, operator/operator operator, visitor/visitor
// visitor), keeps its settings so that a set or toggle command changes what the next get answers,
// answers <CGI_Result><result>0</result>...</CGI_Result> (result -2 for a wrong user or password; logIn
// answers result 0 with logInResult -1 instead), a JPEG for snapPicture2, and 200 on any other path.
// Start it with: java com.ipc.camera.CameraServer PORT
package com.ipc.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class CameraServer {
    static final String[] IMAGE = {"brightness", "contrast", "hue", "saturation", "sharpness", "denoiseLevel"};
    static final String[] MOTION = {"isEnable", "linkage", "snapInterval", "sensitivity", "triggerInterval",
            "schedule0", "schedule1", "schedule2", "schedule3", "schedule4", "schedule5", "schedule6",
            "area0", "area1", "area2", "area3", "area4", "area5", "area6", "area7", "area8", "area9"};
    static final String[] PRESETS = {"LeftMost", "RightMost", "TopMost", "BottomMost", "Door", "Window", "Yard", "Gate"};

    final HttpServer server;
    final Map<String, String> accounts = new LinkedHashMap<String, String>();
    final Map<String, Integer> privileges = new LinkedHashMap<String, Integer>();
    /** The camera's settings, by the names its answers use. */
    public final Map<String, String> settings = new LinkedHashMap<String, String>();
    /** The last PTZ command: a move, a stop, a reset or a preset point. */
    public volatile String ptz = "ptzStopRun";
    int snapshots;

    public CameraServer(int port) throws IOException {
        account("admin", "admin", 2);
        account("operator", "operator", 1);
        account("visitor", "visitor", 0);
        resetImage();
        settings.put("mode", "1");
        settings.put("infraLedState", "0");
        settings.put("isMirror", "0");
        settings.put("isFlip", "0");
        for (String key : MOTION) settings.put(key, key.startsWith("schedule") ? "281474976710655" : key.startsWith("area") ? "1023" : "0");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void account(String usr, String pwd, int privilege) {
        accounts.put(usr, pwd);
        privileges.put(usr, privilege);
    }

    void resetImage() {
        for (String key : IMAGE) settings.put(key, "50");
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        if (!exchange.getRequestURI().getPath().equals("/cgi-bin/CGIProxy.fcgi")) {
            send(exchange, "text/html", "<html><body>IP camera</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String usr = q.getOrDefault("usr", "");
        boolean authorized = accounts.containsKey(usr) && accounts.get(usr).equals(q.get("pwd"));
        String cmd = q.getOrDefault("cmd", "");
        if (authorized && cmd.equals("snapPicture2")) {
            send(exchange, "image/jpeg", snapshot());
            return;
        }
        StringBuilder body = new StringBuilder();
        int result;
        if (cmd.equals("logIn")) {
            result = 0;
            if (authorized) field(body, "logInResult", "0").field(body, "privilege", String.valueOf(privileges.get(usr)));
            else field(body, "logInResult", "-1");
        } else if (!authorized) {
            result = -2;
        } else {
            synchronized (settings) {
                result = command(cmd, q, body, privileges.get(usr) == 2);
            }
        }
        send(exchange, "text/plain", ("<CGI_Result><result>" + result + "</result>" + body + "</CGI_Result>").getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one command; returns the result code: 0 done, -1 unknown command or argument, -3 not allowed. */
    int command(String cmd, Map<String, String> q, StringBuilder body, boolean admin) {
        String set = null;
        switch (cmd) {
        case "getPortInfo":
            field(body, "webPort", String.valueOf(port())).field(body, "mediaPort", String.valueOf(port())).field(body, "httpsPort", "443");
            return 0;
        case "getImageSetting": return fields(body, IMAGE);
        case "getInfraLedConfig": return fields(body, "mode");
        case "getDevState":
            field(body, "infraLedState", settings.get("infraLedState"));
            field(body, "motionDetectAlarm", settings.get("isEnable").equals("1") ? "1" : "0");
            return 0;
        case "getMotionDetectConfig":
        case "getMotionDetectConfig1": return fields(body, MOTION);
        case "getMirrorAndFlipSetting": return fields(body, "isMirror", "isFlip");
        case "getPTZPresetPointList":
            field(body, "cnt", String.valueOf(PRESETS.length));
            for (int i = 0; i < PRESETS.length; i++) field(body, "point" + i, PRESETS[i]);
            return 0;
        case "setBrightness": set = "brightness"; break;
        case "setContrast": set = "constrast"; break;
        case "setHue": set = "hue"; break;
        case "setSaturation": set = "saturation"; break;
        case "setSharpness": set = "sharpness"; break;
        case "setInfraLedConfig": set = "mode"; break;
        case "flipVideo": set = "isFlip"; break;
        case "mirrorVideo": set = "isMirror"; break;
        case "setMotionDetectConfig":
        case "setMotionDetectConfig1":
            if (!admin) return -3;
            for (String key : MOTION) if (q.containsKey(key)) settings.put(key, q.get(key));
            return 0;
        case "resetImageSetting":
            if (!admin) return -3;
            resetImage();
            return 0;
        case "openInfraLed":
        case "closeInfraLed":
            if (!admin) return -3;
            settings.put("infraLedState", cmd.equals("openInfraLed") ? "1" : "0");
            return 0;
        case "ptzGotoPresetPoint":
            if (!java.util.Arrays.asList(PRESETS).contains(q.get("name"))) return -1;
            ptz = cmd + ":" + q.get("name");
            return 0;
        case "ptzMoveUp": case "ptzMoveDown": case "ptzMoveLeft": case "ptzMoveRight":
        case "ptzMoveTopLeft": case "ptzMoveTopRight": case "ptzMoveBottomLeft": case "ptzMoveBottomRight":
        case "ptzStopRun": case "ptzReset": case "zoomIn": case "zoomOut": case "zoomStop":
            ptz = cmd;
            return 0;
        default:
            return -1;
        }
        String value = q.get(set);
        if (!admin) return -3;
        if (value == null || !value.matches("\\d+")) return -1;
        settings.put(set.equals("constrast") ? "contrast" : set, value);
        return 0;
    }

    int fields(StringBuilder body, String... keys) {
        for (String key : keys) field(body, key, settings.get(key));
        return 0;
    }

    CameraServer field(StringBuilder body, String key, String value) {
        body.append('<').append(key).append('>').append(value).append("</").append(key).append('>');
        return this;
    }

    /** A picture of the camera's view, in its brightness, with a bar that moves from one snapshot to the next. */
    byte[] snapshot() throws IOException {
        BufferedImage image = new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int level = Integer.parseInt(settings.get("brightness")) * 2;
        g.setColor(new Color(0, level, 100 + level / 2));
        g.fillRect(0, 0, 352, 288);
        g.setColor(Color.WHITE);
        g.fillRect((++snapshots * 16) % 352, 120, 16, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        CameraServer camera = new CameraServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Camera on 127.0.0.1:" + camera.port() + " (accounts admin/admin, operator/operator, visitor/visitor)");
    }
}
