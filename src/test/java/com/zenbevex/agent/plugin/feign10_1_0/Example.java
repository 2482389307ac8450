/*
 * Byte Buddy weaves two hooks into Feign: one on the default client's execute and one on
 * Request.headers. Each hook runs a matching inspect class through Inspecter.run, with the
 * intercepted original call set as what callOriginal() returns inside it. main then starts a
 * loopback server that echoes the trace header it receives. It sends Feign calls from inside an
 * action and prints the external calls that the action's traced method collected. weave() must run
 * before any Feign type is touched.
 */
package com.zenbevex.agent.plugin.feign10_1_0;

import com.sun.net.httpserver.HttpServer;
import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.inspect.Inspecter;

import feign.Default_Inspect;
import feign.Feign;
import feign.Param;
import feign.RequestLine;
import feign.Request_Inspect;
import feign.Retryer;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import static net.bytebuddy.matcher.ElementMatchers.named;

/**
 * Does the agent's part: weaves the inspect classes into Feign (before any Feign class loads), then
 * calls a local server inside an action.
 */
public class Example {

    interface Api {
        @RequestLine("GET /{path}")
        String get(@Param("path") String path);
    }

    /**
     * The AgentBuilder here sets no redefinition strategy, so only classes loaded after installOn
     * are transformed. ByteBuddyAgent.install() attaches an Instrumentation to the running JVM.
     */
    public static void weave() {
        new AgentBuilder.Default()
                .type(named("feign.Client$Default"))
                .transform((builder, type, loader, module, domain) -> builder.method(named("execute"))
                        .intercept(MethodDelegation.to(Execute.class)))
                .type(named("feign.Request"))
                .transform((builder, type, loader, module, domain) -> builder.method(named("headers"))
                        .intercept(MethodDelegation.to(Headers.class)))
                .installOn(ByteBuddyAgent.install());
    }

    public static class Execute {
        @RuntimeType
        public static Object execute(@AllArguments Object[] args, @SuperCall Callable<?> original) throws Exception {
            // The arguments follow Client.execute(Request, Options), so args[0] is the request and
            // args[1] the options. Inside Default_Inspect, callOriginal() runs the real execute.
            return Inspecter.run(original, () -> new Default_Inspect().execute((feign.Request) args[0], (feign.Request.Options) args[1]));
        }
    }

    public static class Headers {
        /**
         * Holds one inspect per request object. Weak keys let an entry go once its request is
         * unreachable, and the map is synchronized because calls may run on several threads.
         */
        private static final Map<Object, Request_Inspect> INSPECTS = Collections.synchronizedMap(new WeakHashMap<>());

        @RuntimeType
        public static Object headers(@This Object request, @SuperCall Callable<?> original) throws Exception {
            Request_Inspect inspect = INSPECTS.get(request);
            if (inspect == null) {
                Field headers = request.getClass().getDeclaredField("headers");
                headers.setAccessible(true);
                // The headers field is read reflectively and passed as the original while
                // Request_Inspect is built. A callOriginal() in its constructor therefore gives
                // the raw field, not a call back into this intercepted headers() method.
                inspect = (Request_Inspect) Inspecter.run(() -> headers.get(request), Request_Inspect::new);
                INSPECTS.put(request, inspect);
            }
            // Later calls reuse the cached inspect, with the real headers() as the original.
            return Inspecter.run(original, inspect::headers);
        }
    }

    /** Answers with the trace header it received, and sets the trace-data header. */
    public static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A call without the trace header gets the body "null", because String.valueOf(null)
            // gives that.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst(TracedMethod.TRACE_HEADER)).getBytes(StandardCharsets.UTF_8);
            // The traced method reads this header back from the response and stores it as the
            // call's data.
            exchange.getResponseHeaders().set(TracedMethod.DATA_HEADER, "served " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static Api client(int port) {
        return client("http://127.0.0.1:" + port);
    }

    static Api client(String url) {
        // With NEVER_RETRY, a failed connect throws at once and is reported a single time.
        return Feign.builder().retryer(Retryer.NEVER_RETRY).target(Api.class, url);
    }

    public static void main(String[] args) throws Exception {
        weave();
        HttpServer server = startServer();
        try {
            // The action is created before any call, so the woven code finds it on this thread.
            Action action = AgentProxy.getAgent().getAction(true);
            Api api = client(server.getAddress().getPort());
            for (String path : args.length > 0 ? args : new String[] {"orders", "users"}) {
                System.out.println("/" + path + ": server received trace header " + api.get(path));
            }
            System.out.println("reported by " + action.id + ":");
            action.getTracedMethod().externals.forEach(System.out::println);
        } finally {
            // Clears the thread's action even if a call threw.
            AgentProxy.getAgent().endAction();
            server.stop(0);
        }
    }
}
