// Stand-in for the agent's view of a response's headers.
package com.tingyun.api.agent;

public interface InHeaders {

    String getHeader(String name);

    HeaderType getHeaderType();

    boolean canBack();
}
