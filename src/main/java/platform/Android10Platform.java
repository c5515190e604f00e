/*
 * Supplies OkHttp with an Android platform for API level 29 and higher. TLS socket setup and ALPN
 * protocol lookup are delegated to socket adapters, certificate chains go to the Android cleaner
 * where it can be built, and cleartext checks go to NetworkSecurityPolicy. The constructor builds
 * the adapter list once. configureTlsExtensions and getSelectedProtocol each scan that list for
 * the first adapter whose matchesSocket accepts the socket and delegate to it; when none does,
 * they do nothing or return null. Companion.buildIfSupported is the entry point and gives an
 * instance only when isSupported is true.
 */
package platform;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner;
import okhttp3.internal.platform.android.Android10SocketAdapter;
import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;
import okhttp3.internal.tls.CertificateChainCleaner;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public final class Android10Platform extends Platform {
    /**
     * Static holder of isSupported and buildIfSupported, in the shape of a Kotlin companion
     * object; the null argument only selects the public constructor.
     */
    public static final Companion Companion = new Companion(null);
    /** True on a supported platform running API level 29 or higher. */
    private static final boolean supportsNetworkPolicy = Platform.Companion.isAndroid() && Build.VERSION.SDK_INT >= 29;
    /**
     * Fixed after construction and read by both socket lookups, never changed.
     */
    private final List<SocketAdapter> socketAdapters;

    public Android10Platform() {
        Iterable candidates;
        // Order matters: configureTlsExtensions and getSelectedProtocol use the first adapter in this list that accepts a socket.
        List<SocketAdapter> socketAdapters = CollectionsKt.listOfNotNull(new SocketAdapter[]{Android10SocketAdapter.Companion.buildIfSupported(), new DeferredSocketAdapter(AndroidSocketAdapter.Companion.getPlayProviderFactory()), new DeferredSocketAdapter(ConscryptSocketAdapter.Companion.getFactory()), new DeferredSocketAdapter(BouncyCastleSocketAdapter.Companion.getFactory())});
        // listOfNotNull has already dropped a null from Android10SocketAdapter.buildIfSupported,
        // so three or four candidates remain, in their listed order.
        candidates = socketAdapters;
        Collection supported = new ArrayList();
        // Only candidates whose isSupported() returns true are kept; the list may end up empty.
        for (Object candidate : candidates) {
            if (((SocketAdapter) candidate).isSupported()) {
                supported.add(candidate);
            }
        }
        // The raw cast is unchecked, but every element came from the SocketAdapter candidates, so
        // the lookups can cast each one back.
        this.socketAdapters = (List) supported;
    }

    public static final boolean isSupported() {
        return supportsNetworkPolicy;
    }

    @Override
    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        // Throws with the parameter name when trustManager is null, before any cleaner is built.
        Intrinsics.checkNotNullParameter(trustManager, "trustManager");
        AndroidCertificateChainCleaner cleaner = AndroidCertificateChainCleaner.Companion.buildIfSupported(trustManager);
        // Falls back to the inherited result when AndroidCertificateChainCleaner gives null.
        return cleaner != null ? cleaner : super.buildCertificateChainCleaner(trustManager);
    }

    @Override
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List<Protocol> protocols) {
        Object obj;
        // Only sslSocket and protocols are checked; hostname may be null and reaches the adapter
        // as given.
        Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
        Intrinsics.checkNotNullParameter(protocols, "protocols");
        // The do/while advances until matchesSocket accepts the socket, so obj ends as the first
        // match; when the list runs out, obj is set to null and the loop breaks.
        Iterator it = this.socketAdapters.iterator();
        do {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
        } while (!((SocketAdapter) obj).matchesSocket(sslSocket));
        SocketAdapter adapter = (SocketAdapter) obj;

        // When no adapter accepts the socket, the call returns without calling any adapter.
        if (adapter == null) {
            return;
        }
        adapter.configureTlsExtensions(sslSocket, hostname, protocols);
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) {
        Object found;
        Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
        // Same first-match search written as a while loop: with adapters [A, B] where only B
        // matches, A is skipped and B's protocol is returned.
        Iterator iterator = this.socketAdapters.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            Object element = iterator.next();
            if (((SocketAdapter) element).matchesSocket(sslSocket)) {
                found = element;
                break;
            }
        }

        SocketAdapter match = (SocketAdapter) found;

        // Null means no adapter accepted the socket.
        if (match == null) {
            return null;
        }
        return match.getSelectedProtocol(sslSocket);
    }

    @Override
    @SuppressLint({"NewApi"})
    public boolean isCleartextTrafficPermitted(String hostname) {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        // NewApi is suppressed here; instances from buildIfSupported exist only on API level 29 or
        // higher.
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean isSupported() {
            return Android10Platform.isSupported();
        }

        /**
         * Each supported call builds a new instance, so the adapter filtering runs again every
         * time.
         */
        public final Platform buildIfSupported() {
            // Returns null on unsupported platforms; callers must handle it.
            if (isSupported()) {
                return new Android10Platform();
            }
            return null;
        }
    }
}
