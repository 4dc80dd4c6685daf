/*
 * Exposes one shared int constant, zero.
 */
package app.util;

public abstract class Defaults {
    public static final int zero = 0;
}
