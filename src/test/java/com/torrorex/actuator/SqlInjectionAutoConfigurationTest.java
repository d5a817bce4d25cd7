/*
 * Boots the example application with the SQL-injection filter enabled for /ok and for every path
 * under /dns/, exempting /dns/get, and checks status codes over real HTTP. A request gets 403 only
 * when its path is filtered and not exempted, and its parameter looks like injection. The /time
 * path is outside the filter list, so the same value passes there.
 */
package com.torrorex.actuator;

import static org.junit.Assert.assertEquals;

import com.torrorex.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The SQL-injection filter as SqlInjectionAutoConfiguration registers it.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"yvan.sql-injection.enabled=true", "yvan.sql-injection.sql-filter-url=/ok,/dns/*",
                "yvan.sql-injection.allowed-paths=/dns/get", "yvan.sql-injection.order=1"})
public class SqlInjectionAutoConfigurationTest {

    // A quote-and-or pattern, appended to each path as it stands.
    private static final String INJECTION = "?name=1' or '1'='1";

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void injectionIsRefusedOnFilteredUrlsOnly() {
        assertEquals(403, status("/ok" + INJECTION));
        assertEquals(200, status("/ok?name=alice"));
        assertEquals(200, status("/dns/get" + INJECTION));
        assertEquals(200, status("/time" + INJECTION));
    }

    private int status(String url) {
        return rest.getForEntity(url, String.class).getStatusCodeValue();
    }
}
