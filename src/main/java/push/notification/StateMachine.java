/*
 * Tracks a ConnectionState for a PushNotificationSocket, starting from DISCONNECT, and allows only
 * the eight transitions registered in the table. moveToState looks up the pair from the current
 * state to the requested one, runs its action and commits the new state. An unlisted pair runs
 * invalidAction instead, which forces DISCONNECT. Every committed state goes through setState,
 * which reports it as a "currentState" property to listeners added through addStateListener.
 */
package push.notification;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

class StateMachine {

    private static final String logTag = "p";

    private ConnectionState state;

    /**
     * Transition does not override equals or hashCode, so keys match only by identity; for this
     * reason moveToState scans the keys and compares their from and to fields instead of calling
     * get with a new Transition.
     */
    private Map<Transition, TransitionAction> transitions = new HashMap<>();
    /**
     * Runs for registered pairs; it only logs, and Logger.debug discards that output.
     */
    private TransitionAction validAction = new TransitionAction() {
        @Override
        public void onTransition(StateMachine machine, ConnectionState fromState, ConnectionState toState) {
            Logger.debug(getLogTag(), String.format("State Change: from=%s, to=%s", fromState.name(), toState.name()));
        }
    };
    /**
     * Runs for unregistered pairs. It sets DISCONNECT directly through setState, bypassing the
     * table, so an invalid request from any state ends in DISCONNECT.
     */
    private TransitionAction invalidAction = new TransitionAction() {
        @Override
        public void onTransition(StateMachine machine, ConnectionState fromState, ConnectionState toState) {
            Logger.warn(getLogTag(), String.format("Invalid State Update: from=%s, to=%s", fromState.name(), toState.name()));
            machine.setState(ConnectionState.DISCONNECT);
        }
    };

    /**
     * Fires "currentState" events with this machine as their source. PropertyChangeSupport skips
     * an event when the old and new values are equal and non-null, so a DISCONNECT to DISCONNECT
     * move notifies no one.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    static String getLogTag() {
        return logTag;
    }

    private PushNotificationSocket owner;

    interface TransitionAction {
        void onTransition(StateMachine machine, ConnectionState fromState, ConnectionState toState);
    }

    static class Transition {

        Transition(ConnectionState from, ConnectionState to) {
            this.from = from;
            this.to = to;
        }

        ConnectionState from;
        ConnectionState to;

    }

    StateMachine(PushNotificationSocket proxy) {
        this.owner = proxy;
        // Runs before any listener can be added, so the initial null-to-DISCONNECT event reaches
        // no one.
        this.setState(ConnectionState.DISCONNECT); // by default
        this.registerTransitions();
    }

    private void registerTransitions() {
        // Transitions from DISCONNECT
        this.transitions.put(new Transition(ConnectionState.DISCONNECT, ConnectionState.DISCONNECT), validAction);
        this.transitions.put(new Transition(ConnectionState.DISCONNECT, ConnectionState.CONNECTING), validAction);

        // Transitions from CONNECTING
        this.transitions.put(new Transition(ConnectionState.CONNECTING, ConnectionState.DISCONNECT), validAction);
        this.transitions.put(new Transition(ConnectionState.CONNECTING, ConnectionState.CONNECT), validAction);
        this.transitions.put(new Transition(ConnectionState.CONNECTING, ConnectionState.DISCONNECTING), validAction);

        // Transitions from CONNECT
        this.transitions.put(new Transition(ConnectionState.CONNECT, ConnectionState.DISCONNECT), validAction);
        this.transitions.put(new Transition(ConnectionState.CONNECT, ConnectionState.DISCONNECTING), validAction);

        // Transitions from DISCONNECTING
        this.transitions.put(new Transition(ConnectionState.DISCONNECTING, ConnectionState.DISCONNECT), validAction);
    }

    public void addStateListener(PropertyChangeListener listener) {
        this.changeSupport.addPropertyChangeListener(listener);
    }

    ConnectionState getState() {
        return this.state;
    }

    boolean isConnected() {
        return this.state == ConnectionState.CONNECT;
    }

    boolean isConnecting() {
        return this.state == ConnectionState.CONNECTING;
    }

    boolean isDisconnected() {
        return this.state == ConnectionState.DISCONNECT;
    }

    boolean isDisconnecting() {
        return this.state == ConnectionState.DISCONNECTING;
    }

    boolean moveToState(ConnectionState newState) {

        // newState must be non-null, because its name() is called before any lookup; every request
        // is also logged at warning level.
        Logger.warn(logTag,"moveToState: From: '" + this.state.name() + "' to '" + newState.name() + "'");

        boolean foundTransition = false;
        for(Transition transition : this.transitions.keySet()) {
            if(transition.from == this.state && transition.to == newState) {
                TransitionAction action = this.transitions.get(transition);
                // The action runs before setState, so it sees the old state.
                action.onTransition(this, this.state, newState);

                this.setState(newState);
                foundTransition = true;
                break;
            }
        }

        if(!foundTransition) {
            // For example, requesting CONNECTING from CONNECT finds no entry: the state becomes
            // DISCONNECT, listeners see a change from CONNECT to DISCONNECT, and the method
            // returns false.
            this.invalidAction.onTransition(this, this.state, newState);
        }
        return foundTransition;
    }

    /**
     * Assigns the state without consulting the table; moveToState and invalidAction both commit
     * through this method.
     */
    void setState(ConnectionState newState) {
        ConnectionState oldState = this.state;
        this.state = newState;

        changeSupport.firePropertyChange("currentState", oldState, newState);
    }
}
