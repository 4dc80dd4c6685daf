/*
 * Exposes one shared int constant, set to zero when the class loads.
 */
package app.util;

public abstract class Defaults {
    public static final int zero;

    static {
        zero = 0;
    }
}
