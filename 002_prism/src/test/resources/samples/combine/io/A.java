/*
 * A class whose open and close the io sample calls together and alone.
 */
package io;

public class A {
    public boolean open() { return true; }
    public void close() { }
}
