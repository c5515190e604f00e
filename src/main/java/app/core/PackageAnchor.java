/*
 * Holds no state, and the private constructor keeps it from ever being instantiated.
 */
package app.core;

/**
 * Marks the app.core package: StackTraces takes its package name as the prefix of the frames it
 * treats as internal.
 */
public final class PackageAnchor {
    private PackageAnchor() {
    }
}
