// Stand-in servers for the tests and the README's start command (the real game servers, the social
// networks' APIs and the photo hosts can't be had). start() runs them in this JVM, on loopback only:
// - HTTP on 127.0.0.1:80: the game's JSON gate (Gate), the login exchanges (Platforms), the
//   translator (Translator), the photo files and the level-3 pictures (generated plain images, one
//   colour per file name);
// - HTTPS on 127.0.0.1:443: the VK and Facebook APIs (Platforms) and the translator's token service,
//   with the certificate in stubs/standin.p12, which the JVM trusts through stubs/standin-trust.p12;
// - the SmartFox server (SmartFoxServer) where the system property smdg.sf.host and SFConnector's
//   port point.
// Host names reach these through stubs/hosts (-Djdk.net.hosts.file).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    public static final String PHOTO_URL = "http://localhost/photos/";

    private static boolean sStarted;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (sStarted) return;
        Gate.load();
        Platforms.load();

        HttpServer tmpHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
        tmpHttp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange pExchange) throws IOException {
                String tmpPath = pExchange.getRequestURI().getPath();
                if (tmpPath.endsWith("/flashservices/json.php")) {
                    String tmpBody = new String(readAll(pExchange.getRequestBody()), StandardCharsets.ISO_8859_1);
                    Gate.handle(pExchange, tmpBody);
                } else if (tmpPath.endsWith("/oauth/auth_fb.php") || tmpPath.endsWith("/oauth/auth_vk.php")) {
                    Platforms.exchange(pExchange, tmpPath.endsWith("auth_fb.php") ? "fb" : "vk");
                } else if (tmpPath.startsWith("/V2/Http.svc/")) {
                    Translator.service(pExchange, tmpPath.substring("/V2/Http.svc/".length()));
                } else if (tmpPath.contains("/sweetMatchPics/")) {
                    reply(pExchange, 200, "image/jpeg", image(tmpPath, 324, 150, "jpg"));
                } else if (tmpPath.endsWith("/indonesia/SweetMatch_v" + Gate.sVersion.getInt("ver") + ".apk")) {
                    // the file of the version on offer: as long as the offer says, and not an app package
                    reply(pExchange, 200, "application/vnd.android.package-archive", new byte[Gate.sVersion.getInt("size")]);
                } else if (tmpPath.startsWith("/photos/")) {
                    reply(pExchange, 200, "image/png", image(tmpPath, 100, 100, "png"));
                } else {
                    reply(pExchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        tmpHttp.setExecutor(Executors.newCachedThreadPool());

        HttpsServer tmpHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
        tmpHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tmpHttps.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange pExchange) throws IOException {
                if (pExchange.getRequestURI().getPath().equals("/v2/OAuth2-13")) Translator.token(pExchange);
                else Platforms.api(pExchange);
            }
        });
        tmpHttps.setExecutor(Executors.newCachedThreadPool());

        tmpHttp.start();
        tmpHttps.start();
        SmartFoxServer.start(System.getProperty("smdg.sf.host", "127.0.0.2"), 443);
        sStarted = true;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore tmpKeys = KeyStore.getInstance("PKCS12");
        try (InputStream tmpIn = new FileInputStream("stubs/standin.p12")) {
            tmpKeys.load(tmpIn, "standin".toCharArray());
        }
        KeyManagerFactory tmpFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        tmpFactory.init(tmpKeys, "standin".toCharArray());
        SSLContext tmpContext = SSLContext.getInstance("TLS");
        tmpContext.init(tmpFactory.getKeyManagers(), null, null);
        return tmpContext;
    }

    /** A plain image of one colour, taken from the file name, so that different files differ. */
    static byte[] image(String pName, int pWidth, int pHeight, String pFormat) throws IOException {
        BufferedImage tmpImage = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);
        int tmpColor = new Color(pName.hashCode() & 0xffffff).getRGB();
        for (int x = 0; x < pWidth; x++)
            for (int y = 0; y < pHeight; y++)
                tmpImage.setRGB(x, y, tmpColor);
        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
        ImageIO.write(tmpImage, pFormat, tmpOut);
        return tmpOut.toByteArray();
    }

    static String readData(String pFile) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/data", pFile)), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream pIn) throws IOException {
        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
        byte[] tmpBuffer = new byte[4096];
        for (int n; (n = pIn.read(tmpBuffer)) > 0; ) tmpOut.write(tmpBuffer, 0, n);
        return tmpOut.toByteArray();
    }

    static Map<String, String> query(HttpExchange pExchange) throws IOException {
        Map<String, String> tmpQuery = new LinkedHashMap<String, String>();
        String tmpRaw = pExchange.getRequestURI().getRawQuery();
        if (tmpRaw == null) return tmpQuery;
        for (String tmpPair : tmpRaw.split("&")) {
            int tmpEq = tmpPair.indexOf('=');
            if (tmpEq > 0)
                tmpQuery.put(tmpPair.substring(0, tmpEq), URLDecoder.decode(tmpPair.substring(tmpEq + 1), "UTF-8"));
        }
        return tmpQuery;
    }

    static void reply(HttpExchange pExchange, int pStatus, String pType, byte[] pBody) throws IOException {
        pExchange.getResponseHeaders().set("Content-Type", pType);
        pExchange.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
        try (OutputStream tmpOut = pExchange.getResponseBody()) {
            tmpOut.write(pBody);
        }
    }

    static void reply(HttpExchange pExchange, int pStatus, String pText) throws IOException {
        reply(pExchange, pStatus, "text/plain; charset=utf-8", pText.getBytes(StandardCharsets.UTF_8));
    }
}
