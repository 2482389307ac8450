// Stand-in for the agent's header kinds.
package com.tingyun.api.agent;

public enum HeaderType {
    HTTP
}
