/*
 * Package-private abstract base holding a name, null by default, and a connected flag, initially
 * false.
 */
package push.notification;

abstract class TelemetryReporter {

    String name = null;
    boolean connected = false;
}
