// Stand-in for the host platform's logger factory.
package kd.bos.logging;

public class LogFactory {

    private static final Log LOG = new Log() {
    };

    public static Log getLog(Class<?> type) {
        return LOG;
    }
}
