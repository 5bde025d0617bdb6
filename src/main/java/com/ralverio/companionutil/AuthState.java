package com.ralverio.companionutil;

/** Where an authorize screen stands: not yet asking (UNKNOWN), or waiting for the sign-in service (AUTH). */
public enum AuthState {
    UNKNOWN, AUTH
}
