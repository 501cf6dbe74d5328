/*
 * Makes calls into the other demo types, giving the tests call sites and a Special passed as a
 * Shape.
 */
package demo;

public class Client {
    void use(Shape shape) {
        Special s = new Special();
        s.measure("x");
        shape.area();
        do {
            s.compareTo(s);
        } while (Helper.twice(1) > 2);
    }

    void again() { use(new Special()); }
}
