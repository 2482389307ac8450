// Stand-in for the agent's mark of a field added to the original class.
package com.tingyun.api.agent.inspect;

public @interface NewField {
}
