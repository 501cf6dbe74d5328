/*
 * Calls open and then close on a parameter of type A.
 */
package io;

public class Other {
    void pair(A a) {
        a.open();
        a.close();
    }
}
