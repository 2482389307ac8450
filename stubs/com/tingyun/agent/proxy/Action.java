// Stand-in for the agent's action: an id and the traced method that collects its reports.
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.TracedMethod;

import java.util.concurrent.atomic.AtomicInteger;

public class Action {

    private static final AtomicInteger COUNT = new AtomicInteger();
    public final String id = "action-" + COUNT.incrementAndGet();
    private final TracedMethod tracedMethod = new TracedMethod(id);

    public TracedMethod getTracedMethod() {
        return tracedMethod;
    }
}
