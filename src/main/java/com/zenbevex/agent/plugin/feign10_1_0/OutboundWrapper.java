/*
 * Lets the agent write outbound HTTP headers into a Feign request. Each setHeader call replaces
 * any existing values of that name with a single-value list, and failures are only logged at
 * debug.
 */
package com.zenbevex.agent.plugin.feign10_1_0;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.OutHeaders;

import feign.Request;

import java.util.LinkedList;
import java.util.List;

/**
 * 用于向tracedMethod输出
 */
public class OutboundWrapper implements OutHeaders {

    private final Request delegate;

    public OutboundWrapper(Request request) {
        delegate = request;
    }

    @Override
    public void setHeader(String name, String value) {
        try {
            if(delegate != null && delegate.headers() != null) {
                List<String> values = new LinkedList<String>();
                values.add(value);
                // The put needs a writable map. Request_Inspect's headers() hands back a copy when
                // the original map is unmodifiable.
                delegate.headers().put(name,values);
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e,"tingyun-springcloud-openfeign-plugin-2.1.0 OutboundWrapper setHeader() ERROR : {}",e.getMessage());
        }
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }
}
