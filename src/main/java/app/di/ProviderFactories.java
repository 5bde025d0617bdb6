/*
 * Static builders for the two clocks the factories hand out. Each call returns a new instance,
 * either wall-time or uptime.
 */
package app.di;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.time.UptimeClock;
import com.google.android.datatransport.runtime.time.WallTimeClock;

public abstract class ProviderFactories {

    static Clock createFirst() {
        return new WallTimeClock();
    }

    static Clock createSecond() {
        return new UptimeClock();
    }
}
