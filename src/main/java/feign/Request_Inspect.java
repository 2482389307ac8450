/*
 * Replaces feign.Request's headers() so callers receive a writable header map. When the original
 * map is an unmodifiable wrapper, it is copied once into a LinkedHashMap kept in an added field
 * and returned from then on. Otherwise the original method runs.
 */
package feign;

import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;
import com.tingyun.api.agent.inspect.NewField;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

@Inspect(originalName = "feign.Request", type = MatchType.ExactClass)
public class Request_Inspect {

    private final Map<String, Collection<String>> headers = (Map<String, Collection<String>>) Inspecter.callOriginal();
    @NewField
    private Map<String,Collection<String>> tingyunHeaders;

    public Map<String, Collection<String>> headers() {
        try {
            // The copy keeps insertion order and is made only on the first call. Later writes go
            // to the copy, not to the request's original map.
            if (tingyunHeaders == null && headers.getClass().getName().equals("java.util.Collections$UnmodifiableMap")) {
                Map<String,Collection<String>> tempHeaders = new LinkedHashMap<>();
                tempHeaders.putAll(headers);
                tingyunHeaders = tempHeaders;
            }
            if(tingyunHeaders != null) {
                return tingyunHeaders;
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e,"tingyun-springcloud-openfeign-plugin-2.1.0 : feign.Request headers() exception: {}",e.getMessage());
        }
        return (Map<String, Collection<String>>) Inspecter.callOriginal();
    }

}
