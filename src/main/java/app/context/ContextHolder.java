/*
 * Keeps one shared Context in a volatile field and passes each new value to every registered
 * listener; the copy-on-write set lets setContext loop over listeners while others are added or
 * removed.
 */
package app.context;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

// 保存当前 Context，并在设置时通知已注册的监听者
public final class ContextHolder {
    private volatile Context context;
    private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

    public Context getContext() {
        return context;
    }

    public void setContext(@NonNull Context context) {
        this.context = context;
        for (ContextListener listener : listeners) {
            listener.onContextChanged(context);
        }
    }

    public void clearContext() {
        this.context = null;
    }

    public void addListener(@NonNull ContextListener listener) {
        // The field is read once so the check and the callback see the same value; clearContext
        // notifies no one.
        Context current = context;
        if (current != null) {
            listener.onContextChanged(current);
        }
        listeners.add(listener);
    }

    public void removeListener(@NonNull ContextListener listener) {
        listeners.remove(listener);
    }
}
