package app.file;

/**
 * One-time start-up flag of the main screen.
 */
public class InitHelper {

    public static boolean initialized = false;

    public static void init() {
        initialized = true;
    }
}
