/*
 * Exposes a Feign response's headers to the agent as inbound HTTP headers. getHeader returns the
 * first value of the named header, or null when the response, its headers or that header are
 * absent. Any error is logged at debug and also yields null.
 */
package com.zenbevex.agent.plugin.feign10_1_0;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;

import feign.Response;

import java.util.Iterator;
import java.util.List;

/**
 * 用于获取输入
 */
public class InboundWrapper implements InHeaders {

    private final Response delegate;

    public InboundWrapper(Response response) {
        delegate = response;
    }

    @Override
    public String getHeader(String name) {
        List<String> list;
        try {
            //处理响应
            if(delegate == null || delegate.headers() == null) {
                AgentProxy.getAgent().getLogger().debug("tingyun-springcloud-openfeign-plugin-2.1.0 InboundWrapper: response.headers() = null");
                return null;
            }
            // Only List values are read. For ["a","b"] the result is "a", and an empty list or a
            // value of another type gives null.
            Object o = delegate.headers().get(name);
            if(o instanceof List) {
                list = (List<String>) o;
                Iterator<String> iterator = list.iterator();
                return iterator.hasNext() ? iterator.next() : null;
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e,"tingyun-springcloud-openfeign-plugin-2.1.0 InboundWrapper getHeader() ERROR : {}",e.getMessage());
        }
        return null;
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.HTTP;
    }

    @Override
    public boolean canBack() {
        return true;
    }
}
