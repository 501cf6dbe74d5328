/*
 * A class with a field initializer, a constructor, if and while blocks, a member class, a local
 * class and an anonymous class. The index tests read the names, calls and control blocks of all of
 * these.
 */
package demo;

import java.util.Vector;

public class Counter implements Comparable {
    private int count;
    protected Vector items = new Vector();

    public Counter(int start) {
        count = start;
    }

    public int measure(String s) {
        // TODO remove
        int n = s.length();
        if (count > n) {
            count = Helper.twice(n);
        }
        while (items.size() < count) {
            items.add(s);
        }
        return n;
    }

    public int compareTo(Object o) {
        return count - ((Counter) o).count;
    }

    class Inner {
        int peek() { return count; }
    }

    Runnable task() {
        class Local {
            void a() { b(); }
            void b() { }
        }
        new Local().a();
        return new Runnable() {
            public void run() { go(); }
            void go() { }
        };
    }

    void reset(int count) { this.count = count; }
}
