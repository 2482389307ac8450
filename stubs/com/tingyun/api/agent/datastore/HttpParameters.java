// Stand-in for the agent's description of an external HTTP call.
package com.tingyun.api.agent.datastore;

import com.tingyun.api.agent.InHeaders;

public class HttpParameters {

    public String vendor, protocol, host, uri, data;
    public int port;
    public InHeaders inbound;

    public static HttpParameters vendor(String vendor) {
        HttpParameters call = new HttpParameters();
        call.vendor = vendor;
        return call;
    }

    public HttpParameters protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public HttpParameters instance(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public HttpParameters uri(String uri) {
        this.uri = uri;
        return this;
    }

    public HttpParameters inboundHeaders(InHeaders inbound) {
        this.inbound = inbound;
        return this;
    }

    public HttpParameters noInboundHeaders() {
        return inboundHeaders(null);
    }

    public HttpParameters build() {
        return this;
    }

    @Override
    public String toString() {
        return vendor + " " + protocol + "://" + host + ":" + port + uri + " data=" + data;
    }
}
