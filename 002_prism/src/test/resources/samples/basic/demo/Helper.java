/*
 * Declares the static twice, called from Counter.measure and Client.use.
 */
package demo;

public class Helper {
    public static int twice(int x) { return 2 * x; }
}
