// Stand-in for the agent (a host program not had here): one action per thread, a stderr logger.
package com.tingyun.agent.proxy;

import java.util.regex.Matcher;

public class AgentProxy {

    private static final AgentProxy AGENT = new AgentProxy();
    private final ThreadLocal<Action> action = new ThreadLocal<Action>();
    private final Logger logger = new Logger();

    public static AgentProxy getAgent() {
        return AGENT;
    }

    /** The thread's action; where there is none, a new one if create is set, else null. */
    public Action getAction(boolean create) {
        if (action.get() == null && create) {
            action.set(new Action());
        }
        return action.get();
    }

    public void endAction() {
        action.remove();
    }

    public Logger getLogger() {
        return logger;
    }

    public static class Logger {

        public void debug(String message) {
            debug(null, message);
        }

        /** Prints the format to stderr, each {} filled with the next argument. */
        public void debug(Throwable e, String format, Object... args) {
            for (Object arg : args) {
                format = format.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
            }
            System.err.println(format);
        }
    }
}
