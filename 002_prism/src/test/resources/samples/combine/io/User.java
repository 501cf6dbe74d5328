/*
 * Calls A's open and close together, open alone, close alone under a null check, and open as an
 * argument to check.
 */
package io;

public class User {
    A a = new A();

    void both() {
        a.open();
        a.close();
    }

    void onlyOpen() {
        a.open();
    }

    void onlyClose() {
        if (a != null) {
            a.close();
        }
    }

    boolean ready() {
        return check(a.open());
    }

    boolean check(boolean b) {
        return b;
    }
}
