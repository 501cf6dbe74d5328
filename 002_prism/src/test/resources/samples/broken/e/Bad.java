/*
 * Fails to compile because f calls an undeclared method, while g does not.
 */
package e;

public class Bad {
    int count;
    int f() { return missing(count); }
    int g() { return count; }
}
