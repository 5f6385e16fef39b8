/**
 * Prints the message as one line on standard error.
 */
public class Log {
    public static void error(String message) {
        System.err.println(message);
    }
}
