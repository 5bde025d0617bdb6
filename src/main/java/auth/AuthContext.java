/*
 * Builds the sign-in flow either fresh or from a saved Bundle, and forwards every action and state
 * it reports to the current SSO service config's event sink. Both constructors are private, so
 * flows are made only through fromBundle and fromParams.
 */
package auth;

import android.content.Context;
import android.os.Bundle;

import authflow.AuthFlow;
import authflow.FlowListener;

import com.draratro.snei.np.android.sso.service.ConfigHolder;
import com.draratro.snei.np.android.sso.service.ResponseSink;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in screen's flow (authorize): its actions and states go to the SSO service config's
 * event sink; it is kept across the screen's saved state.
 */
public class AuthContext extends AuthFlow {
    private AuthContext(Context context, boolean dryRun, String caller) {
        super(context, dryRun, caller);
    }

    private AuthContext(Context context, Bundle savedState) {
        super(context, savedState);
    }

    public static AuthContext fromBundle(Context context, Bundle savedState) {
        return new AuthContext(context, savedState);
    }

    /** A new flow for the caller the screen's parameters name ("1tq"). */
    public static AuthContext fromParams(Context context, Map<String, String> params) {
        // A fresh flow is never a dry run; a missing "1tq" entry gives a null caller.
        return new AuthContext(context, false, params.get("1tq"));
    }

    @Override
    protected FlowListener getListener() {
        return new FlowListener() {
            @Override
            public void onAction(String name, HashMap<String, Object> context) {
                // Actions and states are logged alike, both through onState.
                onState(name, context);
            }

            @Override
            public void onState(String name, HashMap<String, Object> context) {
                // The config is looked up on every event, so a sink set after the flow started is
                // still used. With no config or no sink, the event is dropped.
                ResponseSink sink = ConfigHolder.getConfig() == null ? null : ConfigHolder.getConfig().getEventSink();
                if (sink != null) {
                    sink.logEvent(name, context);
                }
            }
        };
    }
}
