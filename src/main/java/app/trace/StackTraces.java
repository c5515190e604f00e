/*
 * Formats throwables as text and cuts stack traces down to the frames after the last one from the
 * app's package or a given prefix. The app prefix is the package of PackageAnchor, taken once when
 * the class loads. trimmed first drops those frames, then limits how many remain.
 */
package app.trace;

import app.core.PackageAnchor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class StackTraces
{
    private static final String prefix;

    static
    {
        // Package prefix (with trailing dot) of the anchor class
        Class<?> cls = PackageAnchor.class;
        String s = cls.getName();
        int i = s.lastIndexOf('.');
        prefix = s.substring(0, i + 1);
    }

    private static StackTraceElement[] truncate(StackTraceElement[] trace, int size)
    {
        int len = trace.length;
        // A size of 0 or less keeps every frame; otherwise only the first size frames are kept.
        if (size > 0) len = Math.min(size, len);
        StackTraceElement[] trace2 = new StackTraceElement[len];
        System.arraycopy(trace, 0, trace2, 0, len);
        return trace2;
    }

    public static StackTraceElement[] trimmed(StackTraceElement[] trace, String prefix_,
                                              int size)
    {
        return truncate(skipInternalFrames(trace, prefix_), size);
    }

    private static StackTraceElement[] skipInternalFrames(StackTraceElement[] trace, String prefix_)
    {
        int len = trace.length;
        int n = len - 1;
        // Find the deepest frame that belongs to an internal class
        while (n >= 0) {
            String className = trace[n].getClassName();
            if (className.startsWith(prefix)
                        || prefix_ != null && className.startsWith(prefix_))
                break;
            n--;
        }
        // Frames from the one after the match onward are kept: with five frames and a match at
        // index 3, only index 4 remains; with no match, n ends at -1 and the whole trace is kept.
        n += 1;
        StackTraceElement[] trace2 = new StackTraceElement[len - n];
        System.arraycopy(trace, n, trace2, 0, len - n);
        return trace2;
    }

    public static String stackTraceToString(Throwable t)
    {
        if (t == null) return "";
        // Any UnknownHostException anywhere in the cause chain yields an empty string instead of a
        // trace.
        for (Throwable thr = t; thr != null; thr = thr.getCause())
            if (thr instanceof UnknownHostException) return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
