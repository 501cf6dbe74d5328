/*
 * An aspect, which plain Java does not accept, followed by a class that is still indexed.
 */
package e;

aspect Log {
    int hits;
}

class After {
    int h() { return 1; }
}
