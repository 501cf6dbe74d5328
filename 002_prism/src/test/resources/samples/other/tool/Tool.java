/*
 * A method whose while loop contains an if that returns, in a sample folder of its own.
 */
package tool;

public class Tool {
    int run(String s) {
        while (true) {
            if (s.isEmpty()) return 0;
        }
    }
}
