package T4;

import K4.y_2;

import U4.k_2;
import U4.l_2;
import U4.m_2;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import b4.o_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public final class a_2 extends j_2 {
    public static final a_3 e = new a_3(null);
    /** True on a supported platform running API level 29 or higher. */
    private static final boolean supportsNetworkPolicy = j_2.a.h() && Build.VERSION.SDK_INT >= 29;
    private final List<m_2> socketAdapters;

    public a_2() {
        Iterable candidates;
        // Order matters: e and g use the first adapter in this list that accepts a socket.
        List<m_2> socketAdapters = o_2.m(new m_2[]{U4.c_2.a.a(), new l_2(U4.h_2.f.d()), new l_2(k_2.a.a()), new l_2(U4.i_2.a.a())});
        candidates = socketAdapters;
        Collection supported = new ArrayList();
        // Only candidates whose c() returns true are kept; the list may end up empty.
        for (Object candidate : candidates) {
            if (((m_2) candidate).c()) {
                supported.add(candidate);
            }
        }
        this.socketAdapters = (List) supported;
    }

    public static final boolean p() {
        return supportsNetworkPolicy;
    }

    @Override
    public W4.c_2 c(X509TrustManager trustManager) {
        q4.l_2.g(trustManager, "trustManager");
        U4.d_2 cleaner = U4.d_2.d.a(trustManager);
        // Falls back to the inherited result when U4.d_2 gives null.
        return cleaner != null ? cleaner : super.c(trustManager);
    }

    @Override
    public void e(SSLSocket sslSocket, String hostname, List<? extends y_2> protocols) {
        Object obj;
        q4.l_2.g(sslSocket, "sslSocket");
        q4.l_2.g(protocols, "protocols");
        Iterator it = this.socketAdapters.iterator();
        do {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
        } while (!((m_2) obj).a(sslSocket));
        m_2 adapter = (m_2) obj;

        // When no adapter accepts the socket, the call returns without calling any adapter.
        if (adapter == null) {
            return;
        }
        adapter.d(sslSocket, hostname, protocols);
    }

    @Override
    public String g(SSLSocket sslSocket) {
        Object found;
        q4.l_2.g(sslSocket, "sslSocket");
        Iterator iterator = this.socketAdapters.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            Object element = iterator.next();
            if (((m_2) element).a(sslSocket)) {
                found = element;
                break;
            }
        }

        m_2 match = (m_2) found;

        // Null means no adapter accepted the socket.
        if (match == null) {
            return null;
        }
        return match.b(sslSocket);
    }

    @Override
    @SuppressLint({"NewApi"})
    public boolean i(String hostname) {
        q4.l_2.g(hostname, "hostname");
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
    }

    public static final class a_3 {
        private a_3() {
        }

        public a_3(q4.g_2 marker) {
            this();
        }

        public final boolean b() {
            return a_2.p();
        }

        public final j_2 a() {
            // Returns null on unsupported platforms; callers must handle it.
            if (b()) {
                return new a_2();
            }
            return null;
        }
    }
}
