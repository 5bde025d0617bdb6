package push.notification;

import java.util.List;
import java.util.Map;

/**
 * WebSocketProxy subclasses reach this listener through getListener. resultCloseCode is a raw int,
 * so a CloseCode arrives as its getCode value, for example 4100.
 */
public interface TransportListener {

    /**
     *  [callback]
     *
     * Connection has been established and handshake completed
     * 웹소켓 연결이 열렸을 때 호출됩니다.
     */
    void onOpen(WebSocketProxy proxy);

    /**
     * [callback]
     *
     * Connection has been closed
     * 웹소켓 연결이 닫혔을 때 호출됩니다.
     */
    void onClosed(WebSocketProxy proxy, int resultCloseCode, Throwable cause);

    /**
     * [callback]
     *
     * Called with the headers received during the handshake.
     */
    void onHandshake(WebSocketProxy proxy, Map<String, List<String>> headers);

    /**
     * [callback]
     *
     * Binary message has been received
     * 데이터가 받아졌을 때 호출됩니다.
     */
    void onBinaryMessage(WebSocketProxy proxy, byte[] data);

    /**
     * [callback]
     *
     * Text message has been received
     * 텍스트 메시지가 받아졌을 때 호출됩니다.
     */
    void onTextMessage(WebSocketProxy proxy, String text);

    /**
     * [callback]
     *
     * Some error occurred during communication
     * 커뮤니케이션 중에 에러가 발생했을 때 호출됩니다.
     */
    void onError(WebSocketProxy proxy, Throwable cause);

    /**
     * [callback]
     *
     * Messages can be sent
     * 데이터를 전송할 수 있는 상태가 되었을 때 호출됩니다.
     */
    void onReady(WebSocketProxy proxy);
}
