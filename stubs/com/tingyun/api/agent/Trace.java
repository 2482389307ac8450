// Stand-in for the agent's mark of a traced method.
package com.tingyun.api.agent;

public @interface Trace {
    boolean leaf() default false;
}
