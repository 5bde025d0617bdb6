/*
 * Mutable holder for one request's state string; it stays null until setRequestState is called,
 * and nothing here generates or checks it.
 */
package auth.protocol;

/**
 * What a request remembers for checking its answer: the state it sent.
 */
public class BaseRequestOption {
    private String requestState;

    public String getRequestState() {
        return requestState;
    }

    public void setRequestState(String requestState) {
        this.requestState = requestState;
    }
}
