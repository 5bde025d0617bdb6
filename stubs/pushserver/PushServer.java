/*
 * Stand-in for the push cluster's servers, on this machine (OkHttp's MockWebServer, over TLS with its
 * own certificate for localhost): it answers the address request (/np/serveraddr) with its own host
 * as the push socket's address, or with the error the run gives; it takes the push WebSocket
 * (/np/pushNotification) and sends on it what the run gives it. It prints each request and message.
 */
package pushserver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class PushServer {
    /** The server's certificate, which a device that talks to it must trust. */
    public final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final Consumer<String> log;
    private volatile MockResponse addressAnswer;

    public PushServer(Consumer<String> log) {
        this.log = log;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                log.accept("PUSH SERVER got " + request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8()
                        + " Authorization=" + request.getHeader("Authorization") + " X-PSN-APP-VER=" + request.getHeader("X-PSN-APP-VER"));
                if ("/np/serveraddr".equals(request.getRequestUrl().encodedPath())) {
                    if (addressAnswer != null) {
                        return addressAnswer;
                    }
                    return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"fqdn\":\"localhost:"
                            + server.getPort() + "\",\"retryIntervalMin\":1,\"retryIntervalMax\":2}");
                }
                if ("/np/pushNotification".equals(request.getRequestUrl().encodedPath())) {
                    return new MockResponse().setHeader("Sec-WebSocket-Protocol", "np-pushpacket").withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            sockets.add(webSocket);
                            log.accept("PUSH SERVER socket open");
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            log.accept("PUSH SERVER got message " + text);
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            sockets.remove(webSocket);
                            webSocket.close(code, null);
                            log.accept("PUSH SERVER socket closed " + code);
                        }
                    });
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    /** Starts on localhost at the port (0: any free one) and returns its base URL. */
    public String start(int port) throws IOException {
        server.start(port);
        return "https://localhost:" + server.getPort();
    }

    /** From now on the address request is answered with this status and body (an error the run gives). */
    public void answerAddress(int status, String body) {
        addressAnswer = new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Sends the text on every open push socket. */
    public void send(String text) {
        for (WebSocket socket : sockets) {
            socket.send(text);
        }
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
