/*
 * Asks IdProvider for the id on every read and holds only the context that call needs; nothing is
 * cached here.
 */
package app.device;

import android.content.Context;

import util.IdProvider;

/**
 * Reads the installation id, the one per-install id the app keeps.
 */
class InstallationIdReader {
    private final Context context;

    InstallationIdReader(Context context) {
        this.context = context;
    }

    String read() {
        return IdProvider.getId(context);
    }
}
