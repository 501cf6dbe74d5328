/*
 * Extends Counter and implements Shape; area calls the inherited measure.
 */
package demo;

public class Special extends Counter implements Shape {
    public Special() { super(3); }

    public double area() {
        switch (measure("ab")) {
        default: return 0;
        }
    }
}
