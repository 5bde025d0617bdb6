/*
 * A single callback that receives the event kind and the raw extras, which are null when the
 * intent carried none.
 */
package com.ralverio.companionutil.account;

import android.os.Bundle;

/** Told by SessionInitializer of an account event and the broadcast's extras. */
public interface SessionEventListener {
    void notifyEvent(SessionInitializer.Event event, Bundle extras);
}
