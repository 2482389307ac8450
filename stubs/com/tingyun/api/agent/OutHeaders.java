// Stand-in for the agent's view of a request's headers.
package com.tingyun.api.agent;

public interface OutHeaders {

    void setHeader(String name, String value);

    HeaderType getHeaderType();
}
