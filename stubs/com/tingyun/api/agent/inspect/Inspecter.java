// Stand-in for the agent's link from woven code to the original code.
package com.tingyun.api.agent.inspect;

import java.util.concurrent.Callable;

public final class Inspecter {

    private static final ThreadLocal<Callable<?>> ORIGINAL = new ThreadLocal<Callable<?>>();

    /** For the host: runs the inspect code with original as what callOriginal() gives in it. */
    public static Object run(Callable<?> original, Callable<?> inspect) throws Exception {
        Callable<?> outer = ORIGINAL.get();
        ORIGINAL.set(original);
        try {
            return inspect.call();
        } finally {
            ORIGINAL.set(outer);
        }
    }

    /** What the original code gives; its exception passes through unwrapped. */
    public static Object callOriginal() {
        try {
            return ORIGINAL.get().call();
        } catch (Exception e) {
            throw Inspecter.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        throw (E) e;
    }
}
