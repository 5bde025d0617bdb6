package com.ralverio.companionutil;

/** What tells of servers on the session service's behalf; the service has none (null). */
public interface Notifier {
}
