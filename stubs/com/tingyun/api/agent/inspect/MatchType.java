// Stand-in for the agent's ways of matching the original class.
package com.tingyun.api.agent.inspect;

public enum MatchType {
    ExactClass
}
