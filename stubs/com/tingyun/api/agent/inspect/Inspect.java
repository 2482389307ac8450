// Stand-in for the agent's mark of the class an inspect class is woven into.
package com.tingyun.api.agent.inspect;

public @interface Inspect {
    String originalName();

    MatchType type();
}
