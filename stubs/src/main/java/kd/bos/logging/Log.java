// Stand-in for the host platform: a logger printing to System.err
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /** 依次用参数填充 "{}" 占位符 */
    public void info(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        System.err.println("INFO  " + name + " - " + text.append(format.substring(from)));
    }

    public void error(Throwable error) {
        System.err.println("ERROR " + name + " - " + error);
    }
}
