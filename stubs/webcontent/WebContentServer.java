/*
 * Stand-in for the older native app's web content server, which is gone, on this machine (OkHttp's
 * MockWebServer, plain HTTP as the app's top-JSON URL is): GET /app/top.json answers the top JSON
 * that WebviewActivity reads (its "item": the top page's url, the web content's version, the
 * lowest and highest app versions, the lowest Android version and the page for older Androids),
 * made from what the run gives; GET /web/NAME answers a plain page of that name, which the run's
 * page steps stand in for. Set unavailable, it answers 503 with the text the app looks for ("Server
 * busy", "Under maintenance", "Service closed"). It prints each request it gets.
 * Started over TLS as a host's server (startTls: port 443, a certificate for that host signed by an
 * authority the device trusts), it answers the older React Native app's top-JSON prefetch: any
 * .../top.json gets the same top JSON.
 */
package webcontent;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebContentServer {
    private final MockWebServer server = new MockWebServer();
    /** The lowest and highest app versions the web content works with, e.g. "26.0.0" and "99.0.0". */
    public volatile String minAppVersion = "0.0.0";
    public volatile String maxAppVersion = "99.99.99";
    /** The lowest Android version it supports, and the web content's version. */
    public volatile String minSystemVersion = "4.0.0";
    public volatile String webVersion = "1.0";
    /** null when it is up, else the 503 text ("Server busy" ...). */
    public volatile String unavailable = null;

    public WebContentServer(Consumer<String> log) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                log.accept("WEB CONTENT SERVER got " + request.getMethod() + " " + request.getPath());
                String path = request.getRequestUrl().encodedPath();
                if (unavailable != null) {
                    return new MockResponse().setResponseCode(503).setBody(unavailable);
                }
                if (path.endsWith("/top.json")) {
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody(topJson());
                }
                if (path.startsWith("/web/")) {
                    return new MockResponse().setHeader("Content-Type", "text/html")
                            .setBody("<html><body>" + path.substring(5) + "</body></html>");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    private String topJson() {
        try {
            JSONObject item = new JSONObject().put("topurl", "/web/index.html").put("version", webVersion)
                    .put("requiredAndroidVersion", new JSONArray().put(minAppVersion).put(maxAppVersion))
                    .put("supportAndroidSysVersion", minSystemVersion).put("unsupportTopurl", "/web/unsupported.html");
            return new JSONObject().put("item", new JSONArray().put(item)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on localhost at the port (0: any free one) and returns the top JSON's URL. */
    public String start(int port) throws IOException {
        server.start(port);
        return "http://localhost:" + server.getPort() + "/app/top.json";
    }

    /**
     * Starts over TLS as the server of HOST, on port 443 of the address of this machine that the
     * device's network gives HOST, with a certificate for HOST signed by ISSUER.
     */
    public void startTls(String host, HeldCertificate issuer) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).signedBy(issuer).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate, issuer.certificate()).build().sslSocketFactory(), false);
        server.start(java.net.InetAddress.getByName(host), 443);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
