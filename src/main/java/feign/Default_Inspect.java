/*
 * Wraps Feign's default client so each execute call carries agent tracing headers out and is
 * reported as an external HTTP call. Headers are added to the request before the original method
 * runs. Reporting happens in a finally block, so a call that throws is still reported, with no
 * inbound headers because the response stays null. Both helpers do nothing without a current
 * action or traced method, and they log their exceptions at debug rather than throwing.
 */
package feign;

import com.zenbevex.agent.plugin.feign10_1_0.InboundWrapper;
import com.zenbevex.agent.plugin.feign10_1_0.OutboundWrapper;
import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.datastore.HttpParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import java.io.IOException;
import java.net.URL;

@Inspect(originalName = "feign.Client$Default", type = MatchType.ExactClass)
public class Default_Inspect {

    @Trace(leaf = true)
    public Response execute(Request request, Request.Options options) throws IOException {
        Response response = null;
        // This must run before the original call so the added headers go out with this request.
        addOutboundRequestHeaders(request);
        try {
            // Runs the original execute body. The response remains null if it throws.
            response = (Response) Inspecter.callOriginal();
        } finally {
            // 解析header内容，提取
            processResponse(request, response);
        }
        return response;
    }

    /**
     * 向请求中添加追踪header
     * @param request
     */
    private static void addOutboundRequestHeaders(Request request) {
        try {
            Action action = AgentProxy.getAgent().getAction(false);
            if(action == null || request == null) {
                return;
            }
            TracedMethod tracedMethod = action.getTracedMethod();
            if(tracedMethod == null) {
                return;
            }
            tracedMethod.addOutboundRequestHeaders(new OutboundWrapper(request));
        } catch (Exception e) {
            AgentProxy.getAgent().getLogger().debug(e,"tingyun-springcloud-openfeign-plugin-2.1.0 : Agent add outbound request headers error: {}",e.getMessage());
        }
    }

    private static void processResponse(Request request,Response response) {
        try {
            Action action = AgentProxy.getAgent().getAction(false);
            if(action == null || request == null) {
                return;
            }
            URL url = new URL(request.url());
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            String host = url.getHost();
            String protocol = url.getProtocol();
            String path = url.getPath();

            TracedMethod tracedMethod = action.getTracedMethod();

            if(tracedMethod == null) {
                return;
            }

            // A null response, as after a thrown exception, is reported without inbound headers.
            if(response != null) {
                tracedMethod.reportAsExternal(HttpParameters.vendor("Feign")
                        .protocol(protocol)
                        .instance(host,port)
                        .uri(path)
                        .inboundHeaders(new InboundWrapper(response))
                        .build());
            } else {
                tracedMethod.reportAsExternal(HttpParameters.vendor("Feign")
                        .protocol(protocol)
                        .instance(host,port)
                        .uri(path)
                        .noInboundHeaders()
                        .build());
            }
        } catch (Throwable e) {
            AgentProxy.getAgent().getLogger().debug(e,"tingyun-springcloud-openfeign-plugin-2.1.0 : Agent process response error: {}",e.getMessage());
        }
    }

}
