/*
 * The tests run the woven plug-in against one shared loopback server, and the weaving happens in
 * @BeforeClass before any Feign class loads. After each test the thread's action is ended, so
 * reports from one test never show up in the next. The cases cover a call inside an action, a
 * refused connection, an https URL without a port, and a call made outside any action.
 */
package com.zenbevex.agent.plugin.feign10_1_0;

import com.sun.net.httpserver.HttpServer;
import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.AgentProxy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ConnectException;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs the plug-in woven into the real Feign client; Feign types stay inside method bodies so weave() comes first. */
public class FeignPluginTest {

    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        Example.weave();
        server = Example.startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @After
    public void endAction() {
        AgentProxy.getAgent().endAction();
    }

    @Test
    public void callInActionCarriesTraceHeaderAndIsReported() {
        Action action = AgentProxy.getAgent().getAction(true);
        int port = server.getAddress().getPort();
        // The server echoes the trace header, so getting the action id back shows the header was
        // sent.
        assertEquals(action.id, Example.client(port).get("orders"));
        assertEquals("[Feign http://127.0.0.1:" + port + "/orders data=served /orders]",
                action.getTracedMethod().externals.toString());
    }

    @Test
    public void failedCallIsReportedAndThrows() throws Exception {
        Action action = AgentProxy.getAgent().getAction(true);
        int port;
        // Binding port 0 and closing the socket again gives a free port with nothing listening, so
        // the call is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            Example.client(port).get("orders");
            fail("no exception");
        } catch (RuntimeException e) {
            // Feign wraps the ConnectException in a RuntimeException.
            assertTrue(e.getCause() instanceof ConnectException);
        }
        // A failed call has no response headers, so its data stays null.
        assertEquals("[Feign http://127.0.0.1:" + port + "/orders data=null]", action.getTracedMethod().externals.toString());
        assertNull(action.getTracedMethod().externals.get(0).inbound);
    }

    @Test
    public void httpsCallWithoutPortIsReportedOnPort443() {
        Action action = AgentProxy.getAgent().getAction(true);
        try {
            Example.client("https://127.0.0.1").get("orders");
        } catch (RuntimeException e) {
            // nothing answers on 443 here; the failed call is reported all the same
        }
        // Even with no server answering, the reported port is 443, the https default for a URL
        // without a port.
        assertEquals(443, action.getTracedMethod().externals.get(0).port);
    }

    @Test
    public void callOutsideActionGoesOutUntouched() {
        // Without an action no trace header is added, so the server answers "null".
        // getAction(false) then confirms the call created no action.
        assertEquals("null", Example.client(server.getAddress().getPort()).get("orders"));
        assertNull(AgentProxy.getAgent().getAction(false));
    }
}
