/*
 * Installs a ServiceConfig into ConfigHolder whose caller allow list maps each of three package
 * names to a set of accepted certificate hash strings, built from a static table. The config
 * reports non-debug mode, sends every event and error to a sink that does nothing, and gets socket
 * factories from the shared SocketFactoryProvider instance.
 */
package app.sso;

import com.draratro.snei.np.android.sso.service.CallerAllowList;
import com.draratro.snei.np.android.sso.service.ConfigHolder;
import com.draratro.snei.np.android.sso.service.ResponseSink;
import com.draratro.snei.np.android.sso.service.ServiceConfig;

import ssl.SocketFactoryProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

public class SsoInitializer {

    public static void init() {
        ConfigHolder.setConfig(new CallerServiceConfig());
    }

    private static final class NoOpListener implements ResponseSink {

        public NoOpListener() {}

        @Override
        public void logEvent(String key, Map<String, Object> attributes) {}

        @Override
        public void logError(String key, Map<String, Object> attributes) {}
    }

    private static final class CallerServiceConfig extends ServiceConfig {

        /**
         * The static block fills this before any constructor can run, so buildServiceConfig always
         * sees all three entries; two of the packages map to the same hash string.
         */
        private static final Map<String, Set<String>> certificatesByPackage = new HashMap<>();

        private final CallerAllowList serviceConfig;
        private final NoOpListener listener;

        static {
            certificatesByPackage.put("com.alvilia.psxandroid", buildCertificateSet("AC8E2694519FD54D3A3F92086B629DCA8FDFFE89"));
            certificatesByPackage.put("com.ralverio.mobile2ndscreen", buildCertificateSet("AC8E2694519FD54D3A3F92086B629DCA8FDFFE89"));
            certificatesByPackage.put("com.ralverio.remoteplay", buildCertificateSet("E99957023163A76C7FF9E01E355661D75BCBCC34"));
        }

        public CallerServiceConfig() {
            serviceConfig = buildServiceConfig();
            listener = new NoOpListener();
        }

        /**
         * Copies the varargs into a new set, so duplicates collapse; with no arguments the set is
         * empty.
         */
        private static Set<String> buildCertificateSet(String... hashStrings) {
            Set<String> set = new HashSet<>();
            for (String hashString : hashStrings) {
                set.add(hashString);
            }
            return set;
        }

        /**
         * Runs from each constructor, so every CallerServiceConfig gets its own CallerAllowList,
         * built with one addSignatures call per package key in the map.
         */
        private static CallerAllowList buildServiceConfig() {
            final Set<String> packages = certificatesByPackage.keySet();
            final CallerAllowList serviceConfig = new CallerAllowList();
            for (String pkg : packages) {
                serviceConfig.addSignatures(pkg, certificatesByPackage.get(pkg));
            }
            return serviceConfig;
        }

        @Override
        public ResponseSink getEventSink() {
            return listener;
        }

        @Override
        public boolean isDebug() {
            return false;
        }

        @Override
        public SSLSocketFactory getSocketFactory(String s) {
            // The string argument is passed to the provider unchanged.
            return SocketFactoryProvider.getInstance().getSocketFactory(s);
        }

        @Override
        public CallerAllowList getAllowList() {
            return serviceConfig;
        }
    }
}
