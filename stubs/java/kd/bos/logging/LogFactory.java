// Stand-in of the platform's log factory: warnings and errors go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            // Info is dropped in this stub; the platform's logger records it.
            @Override
            public void info(String message) {
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                error(message + " " + error);
            }

            @Override
            public void error(Throwable error) {
                error(String.valueOf(error));
            }

            @Override
            public void error(String message, Object... args) {
                error(message + " " + java.util.Arrays.toString(args));
            }
        };
    }
}
