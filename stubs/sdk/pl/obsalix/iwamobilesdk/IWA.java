/*
 * Stand-in for the IWA audience-measurement SDK (a measurement service is not rebuilt here):
 * records the activity lifecycle events it is told of and sends nothing.
 */
package pl.obsalix.iwamobilesdk;

import java.util.ArrayList;
import java.util.List;

public final class IWA {
    public static final IWA INSTANCE = new IWA();

    public final AppState appState = new AppState();

    private IWA() {
    }

    public static final class AppState {
        /** Each event as "created", "paused" or "resumed" with the activity's key. */
        public final List<String> events = new ArrayList<>();

        /** An activity was created. */
        public synchronized void a(int activityKey) {
            events.add("created " + activityKey);
        }

        /** An activity is pausing. */
        public synchronized void b(int activityKey) {
            events.add("paused " + activityKey);
        }

        /** An activity resumed. */
        public synchronized void c(int activityKey) {
            events.add("resumed " + activityKey);
        }
    }
}
