/*
 * Drives the example on port 8080 through TestRestTemplate to check the /ok pages,
 * /actuator/health, /boom, the DNS endpoints, /time and /rest-test. The boom flag is static state
 * on HealthController, so unboom resets it after every test and later tests do not see a failing
 * application.
 */
package com.torrorex.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrorex.actuator.common.IdUtils;
import com.torrorex.actuator.health.controller.HealthController;
import com.torrorex.example.ExampleApplication;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The health endpoints and the boom indicator on the example on 8080 (/rest-test calls localhost:8080/ok).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public class HealthEndpointsTest {

    @Autowired
    private TestRestTemplate rest;

    @After
    public void unboom() {
        HealthController.IS_BOOM_DOWN = false;
    }

    @Test
    public void okAnswersOkUntilBoomed() {
        // All three path variants must answer with the same body.
        for (String path : new String[]{"/ok", "/ok.html", "/ok.json"}) {
            assertEquals("ok", rest.getForObject(path, String.class));
        }
        assertEquals("boom is true", boom(true));
        // While boomed, /ok answers with status 500 instead of the text.
        assertEquals(500, rest.getForEntity("/ok", String.class).getStatusCodeValue());
        assertEquals("boom is false", boom(false));
        assertEquals("ok", rest.getForObject("/ok", String.class));
    }

    @Test
    public void healthIsDownWhileBoomed() {
        assertEquals(200, health(""));
        boom(true);
        // 503 is the status the health endpoint returns while boomed.
        assertEquals(503, health(""));
        boom(false);
        assertEquals(200, health(""));
    }

    @Test
    public void healthChecksTheInstanceRandomValue() {
        assertEquals(200, health(""));
        // Unrelated parameters leave health at 200. Only an rd value different from the instance
        // value gives 503.
        assertEquals(200, health("?other=1"));
        assertEquals(503, health("?rd=another"));
        assertEquals(200, health("?rd=" + IdUtils.getInstanceRandomValue()));
    }

    @Test
    public void dnsGetAnswersWithoutTheJava8Cache() {
        Map<?, ?> all = rest.getForObject("/dns/get", Map.class);
        // success is false here, yet the answer still contains the networkaddress.cache.ttl key.
        assertEquals(false, all.get("success"));
        assertTrue(all.containsKey("networkaddress.cache.ttl"));
        assertEquals(false, rest.getForObject("/dns/get?host=localhost", Map.class).get("success"));
    }

    @Test
    public void dnsCleanAnswersWithoutTheJava8Cache() {
        assertEquals(false, rest.postForObject("/dns/clean", Collections.singletonMap("host", "localhost"), Map.class).get("success"));
        // A missing body also gives success false rather than an error status.
        assertEquals(false, rest.postForObject("/dns/clean", null, Map.class).get("success"));
    }

    @Test
    public void timeAnswersT1T2T3() {
        Map<?, ?> time = rest.getForObject("/time?t1=5", Map.class);
        assertEquals(5, time.get("t1"));
        // Requires t3 to be at least 10 greater than t2.
        assertTrue(((Number) time.get("t3")).longValue() >= ((Number) time.get("t2")).longValue() + 10);
    }

    @Test
    public void restTestReachesOutsideAndInside() throws Exception {
        // www.baidu.com is 127.0.0.1 in this JVM (jdk.net.hosts.file): answer it on port 80
        HttpServer outside = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Answers every path with status 200 and a fixed body, so the outside probe succeeds.
        outside.createContext("/", exchange -> {
            byte[] page = "baidu".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        outside.start();
        try {
            Map<?, ?> result = rest.getForObject("/rest-test", Map.class);
            assertEquals("success", result.get("outside"));
            assertEquals("success", result.get("inner"));
        } finally {
            // Stopped in finally so port 80 is released even when an assertion fails.
            outside.stop(0);
        }
        // With nothing listening on port 80 any more, /rest-test must answer with a non-2xx
        // status.
        assertFalse(rest.getForEntity("/rest-test", String.class).getStatusCode().is2xxSuccessful());
    }

    private String boom(boolean boom) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Posts a JSON body with boom true or false. The reply text echoes the new state, e.g.
        // boom is true.
        return rest.postForObject("/boom", new HttpEntity<>("{\"boom\":" + boom + "}", headers), String.class);
    }

    private int health(String query) {
        // Returns only the status, because TestRestTemplate hands back error responses such as 503
        // instead of throwing.
        return rest.getForEntity("/actuator/health" + query, String.class).getStatusCodeValue();
    }
}
