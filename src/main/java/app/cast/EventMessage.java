/*
 * Carries a named event with an enabled flag, a ratio and int parameters; the name is fixed at
 * construction.
 */
package app.cast;

/**
 * Until set, enabled is false, ratio is 0.0 and parameters is null.
 */
public class EventMessage {
    private String name;
    private boolean enabled;
    private int[] parameters;
    private double ratio;

    public EventMessage(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getRatio() {
        return ratio;
    }

    public int[] getParameters() {
        return parameters;
    }

    public String getName() {
        return name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    /**
     * Stores the varargs array itself; calling it with no arguments stores an empty array, not
     * null.
     */
    public void setParameters(int... parameters) {
        this.parameters = parameters;
    }
}
