// Stand-in for the agent's traced method: sends the trace header, keeps the external calls reported.
package com.tingyun.api.agent;

import com.tingyun.api.agent.datastore.HttpParameters;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TracedMethod {

    public static final String TRACE_HEADER = "X-Trace-Id";
    public static final String DATA_HEADER = "X-Trace-Data";
    public final List<HttpParameters> externals = new CopyOnWriteArrayList<HttpParameters>();
    private final String traceId;

    public TracedMethod(String traceId) {
        this.traceId = traceId;
    }

    public void addOutboundRequestHeaders(OutHeaders headers) {
        headers.setHeader(TRACE_HEADER, traceId);
    }

    public void reportAsExternal(HttpParameters call) {
        call.data = call.inbound == null ? null : call.inbound.getHeader(DATA_HEADER);
        externals.add(call);
    }
}
