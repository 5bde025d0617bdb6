/*
 * Tracks one telemetry flow at a time through a small state machine. An enter method creates and
 * sends an AaFlow (state 1), trackCurrentFlowStarted sends a started action (state 2),
 * trackCurrentFlowFinished may send an error action and then a finished action (state 3), and
 * leaveCurrentFlow drops the flow and resets the state to 0. In dry-run mode nothing is sent, but
 * the state still advances the same way. saveState and the Bundle constructor carry caller,
 * dry-run flag, flow and state across recreation, and subclasses supply the delegate used for
 * every send.
 */
package com.draratro.snei.np.android.sso.share.telemetry.aa;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.telemetry.aa.AaConstants.FlowEndReason;
import com.draratro.snei.np.android.sso.share.util.NpLog;

public abstract class AaContextBase {

    /**
     * saveState puts every field into one nested Bundle under this key, so only one entry is added
     * to the caller's Bundle.
     */
    private final static String stateKey;

    private final static String dryRunKey;

    private final static String callerKey;

    private final static String flowKey;

    private final static String flowStateKey;

    private final Context context;

    private final boolean dryRun;

    private final String caller;

    private AaFlow flow;

    // 0: not in a flow, 1: flow entered, 2: flow started, 3: flow finished
    private int flowState;

    static {
        // Each key is prefixed with the canonical class name, which keeps these entries apart from
        // other keys in the shared Bundle.
        stateKey = AaContextBase.class.getCanonicalName() + "@Zwb";
        dryRunKey = AaContextBase.class.getCanonicalName() + "@Mqp";
        callerKey = AaContextBase.class.getCanonicalName() + "@ZKS";
        flowKey = AaContextBase.class.getCanonicalName() + "@mvF";
        flowStateKey = AaContextBase.class.getCanonicalName() + "@3II";
    }

    public AaContextBase(final Context context, final boolean dryRun, final String caller) {
        this.context = context;
        this.dryRun = dryRun;
        this.caller = caller;

        this.flow = null;
        this.flowState = 0;

        NpLog.trace("AA(core)", "caller=%s, dryRun=%b, flowState=%d",
                this.caller, this.dryRun, this.flowState);
    }

    /**
     * savedInstanceState must be non-null. When it holds no nested Bundle, the defaults are no
     * caller, not dry run, no flow and state 0. A missing state entry also reads back as 0.
     */
    public AaContextBase(final Context context, final Bundle savedInstanceState) {
        this.context = context;

        final Bundle bundle = savedInstanceState.getBundle(stateKey);
        if (bundle == null) {
            this.caller = null;
            this.dryRun = false;
            this.flow = null;
            this.flowState = 0;
        } else {
            this.caller = bundle.getString(callerKey);
            this.dryRun = bundle.getBoolean(dryRunKey);

            final Bundle flowState = bundle.getBundle(flowKey);
            if (flowState == null) {
                this.flow = null;
            } else {
                this.flow = new AaFlow(flowState);
            }

            this.flowState = bundle.getInt(flowStateKey);
        }

        NpLog.trace("AA(core)", "caller=%s, dryRun=%b, flowState=%d",
                this.caller, this.dryRun, this.flowState);
    }

    public boolean isDryRun() {
        return this.dryRun;
    }

    /**
     * A positive state is not enough: a restored state of 2 with no saved flow Bundle still counts
     * as not in a flow.
     */
    public boolean isInFlow() {

        final boolean ret;
        if (this.flowState <= 0) {
            ret = false;
        } else {
            ret = this.flow != null;
        }

        return ret;
    }

    public boolean isFlowStarted() {
        return this.flowState == 2;
    }

    /**
     * The flow is nested only when present, and restoring without it gives a null flow.
     */
    public void saveState(final Bundle savedInstanceState) {
        final Bundle bundle = new Bundle();
        bundle.putString(callerKey, this.caller);
        bundle.putBoolean(dryRunKey, this.dryRun);

        if (this.flow != null) {
            final Bundle flowState = new Bundle();
            this.flow.saveState(flowState);

            bundle.putBundle(flowKey, flowState);
        }

        bundle.putInt(flowStateKey, this.flowState);

        savedInstanceState.putBundle(stateKey, bundle);
    }

    /**
     * Ignored while a flow is already entered, as is each enter method below; they differ only in
     * the two labels given to AaFlow.
     */
    public void enterSignInFlow() {

        if (!this.canEnterFlow()) {
            return;
        }

        startFlow(new AaFlow(this.context, "signin", "authorize", null, this.caller));
    }

    public void enterSignOutFlow() {

        if (!this.canEnterFlow()) {
            return;
        }

        startFlow(new AaFlow(this.context, "signout", "signout", null, this.caller));
    }

    public void enterRetrievingAuthCodeBySsoCookieFlow() {

        if (!this.canEnterFlow()) {
            return;
        }

        startFlow(new AaFlow(this.context,
                "signin",
                "ac_by_sc",
                null,
                this.caller));
    }

    public void enterRetrievingAccessTokenByRefreshTokenFlow() {

        if (!this.canEnterFlow()) {
            return;
        }

        startFlow(new AaFlow(this.context,
                "signin",
                "at_by_rt",
                null,
                this.caller));
    }

    public void enterRetrievingAccessTokenBySsoTokenFlow() {

        if (!this.canEnterFlow()) {
            return;
        }

        startFlow(new AaFlow(this.context,
                "signin",
                "at_by_st",
                null,
                this.caller));
    }

    public void enterRetrievingAccessTokenByAuthCodeFlow() {

        if (!this.canEnterFlow()) {
            return;
        }

        startFlow(new AaFlow(this.context,
                "signin",
                "at_by_ac",
                null,
                this.caller));
    }

    public void enterRetrievingAccessTokenBySsoCookieFlow() {

        if (!this.canEnterFlow()) {
            return;
        }

        startFlow(new AaFlow(this.context,
                "signin",
                "at_by_sc",
                null,
                this.caller));
    }

    /**
     * Allowed only from state 1, and moves the state to 2.
     */
    public void trackCurrentFlowStarted() {

        if (!this.canStartFlow()) {
            return;
        }

        sendAction(new FlowStartedAction(this.context, this.flow), 2);
    }

    /**
     * Allowed from state 1 or 2, so a flow can finish without having started. An error action is
     * sent only for FAILURE when the result holds no KEY_INTENT and the error code is nonzero. It
     * passes the current state, so the state does not change at that step. Example: a null
     * resultData gives FAILURE, no intent and the default code -1895825153, so the error action
     * and then the finished action are sent, ending in state 3.
     */
    public void trackCurrentFlowFinished(final Bundle resultData) {

        if (!this.canFinishFlow()) {
            return;
        }

        final FlowEndReason endReason = ResultDataHelper.getEndReason(resultData);

        if (FlowEndReason.FAILURE.equals(endReason)) {
            if (ResultDataHelper.hasIntent(resultData)) {
                NpLog.trace("AA(core)",
                        "Since resultData contains an Intent, it does not send the error action.");
            } else {
                final int errCode = ResultDataHelper.getErrorCode(resultData);
                if (errCode != 0) {
                    sendAction(new FlowErrorAction(this.context, this.flow, errCode), this.flowState);
                }
            }
        }

        sendAction(new FlowFinishedAction(this.context, this.flow, endReason), 3);
    }

    /**
     * The finished action is sent only from state 2. A flow that is entered but not started is
     * dropped silently. Resetting to 0 lets the next enter call succeed.
     */
    public void leaveCurrentFlow(final Bundle resultData) {

        if (!this.isInFlow()) {
            NpLog.trace("AA(core)", "Flow is not entered. mFlowState=%d", this.flowState);
            return;
        }

        if (this.isFlowStarted()) {
            this.trackCurrentFlowFinished(resultData);
        }

        NpLog.trace("AA(core)", "%s", this.flow);

        this.flow = null;

        setFlowState(0);
    }

    /**
     * The result is the Bundle that ResultDataHelper reads. OperationCanceledException gets the
     * code that getEndReason maps to CANCEL. Any other throwable gets the same code getErrorCode
     * uses as its default, so it ends as FAILURE with an error action.
     */
    public Bundle createFlowResultDataFromThrowable(final Throwable throwable) {

        final Bundle ret = new Bundle();
        ret.putBoolean("booleanResult", false);
        if (throwable instanceof OperationCanceledException) {
            ret.putInt("9qz", -2146500607);
        } else {
            ret.putInt("9qz", -1895825153);
        }
        return ret;
    }

    private boolean canEnterFlow() {

        final boolean ret;
        if (this.isInFlow()) {
            NpLog.trace("AA(core)", "Flow is already entered. mFlowState=%d", this.flowState);
            ret = false;
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Passes only in state 1: in a flow and not yet started.
     */
    private boolean canStartFlow() {

        final boolean ret;
        if (!this.isInFlow()) {
            NpLog.trace("AA(core)", "Flow is not entered. mFlowState=%d", this.flowState);
            ret = false;
        } else if (this.flowState >= 2) {
            NpLog.trace("AA(core)", "Flow is already started. mFlowState=%d", this.flowState);
            ret = false;

        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Passes in state 1 or 2.
     */
    private boolean canFinishFlow() {
        final boolean ret;
        if (!this.isInFlow()) {
            NpLog.trace("AA(core)", "Flow is not entered. mFlowState=%d", this.flowState);
            ret = false;
        } else if (this.flowState >= 3) {
            NpLog.trace("AA(core)", "Flow is already finished. mFlowState=%d", this.flowState);
            ret = false;

        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Unchanged values are skipped, so no log line is written for them.
     */
    private void setFlowState(int flowState) {

        if (this.flowState == flowState) {
            return;
        }

        NpLog.trace("AA(core)", "Flow state changed. (%d -> %d)", this.flowState, flowState);

        this.flowState = flowState;
    }

    /**
     * The flow is recorded even in dry run, so the guards behave the same whether or not anything
     * is sent.
     */
    private void startFlow(final AaFlow flow) {
        NpLog.trace("AA(core)", "%s", flow);

        if (!this.isDryRun()) {
            flow.send(this.getAaLibDelegate());
        }

        this.flow = flow;
        this.setFlowState(1);
    }

    /**
     * Called for each send, and only when not in dry run.
     */
    protected abstract AaLibDelegate getAaLibDelegate();

    /**
     * The next state is applied after sending, and also in dry run.
     */
    private void sendAction(final TelemetryAction action, int nextFlowState) {
        NpLog.trace("AA(core)", "%s", action);

        if (!this.isDryRun()) {
            action.send(this.getAaLibDelegate());
        }

        setFlowState(nextFlowState);
    }

    private static class ResultDataHelper {

        public static boolean hasIntent(final Bundle resultData) {

            final boolean ret;
            if (resultData == null) {
                ret = false;
            } else {
                ret = resultData.containsKey(AccountManager.KEY_INTENT);
            }

            return ret;
        }

        /**
         * A null Bundle or a missing code gives -1895825153, which is nonzero. An explicit 0 is
         * returned as-is and suppresses the error action.
         */
        public static int getErrorCode(final Bundle resultData) {

            final int ret;
            if (resultData == null) {
                ret = -1895825153;
            } else {
                if (!resultData.containsKey("9qz")) {
                    ret = -1895825153;
                } else {
                    ret = resultData.getInt("9qz");
                }
            }

            return ret;
        }

        /**
         * booleanResult true wins. Otherwise, the cancel code gives CANCEL and anything else gives
         * FAILURE. A missing code reads as 0, so it gives FAILURE.
         */
        public static FlowEndReason getEndReason(final Bundle resultData) {

            final FlowEndReason ret;
            if (resultData == null) {
                ret = FlowEndReason.FAILURE;
            } else if (resultData.getBoolean("booleanResult")) {
                ret = FlowEndReason.SUCCESS;
            } else if (resultData.getInt("9qz") == -2146500607) {
                ret = FlowEndReason.CANCEL;
            } else {
                ret = FlowEndReason.FAILURE;
            }

            return ret;
        }
    }
}
