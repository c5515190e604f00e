/*
 * A single callback that receives the new Context each time ContextHolder sets one.
 */
package app.context;

import android.content.Context;

/**
 * Told by ContextHolder each time its Context is set, and once on registering if one is set.
 */
public interface ContextListener {
    void onContextChanged(Context context);
}
