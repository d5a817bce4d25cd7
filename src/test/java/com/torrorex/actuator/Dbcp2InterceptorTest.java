package com.torrorex.actuator;

import static org.junit.Assert.assertEquals;

import com.torrorex.example.ExampleApplication;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The DBCP2 pool timer with the package scan on (the example's own properties): the pool of the primary data source
 * timed after each call in the scanned package, also when a DataSource call comes first.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "yvan.meter.dbcp2-config.enabled=true")
public class Dbcp2InterceptorTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MeterRegistry registry;

    @Test
    public void interceptorTimesThePoolAfterScannedCalls() {
        // The /query call touches the DataSource before the scanned pay call is made; the pay
        // timer must still record exactly once.
        rest.getForObject("/query", Integer.class);
        assertEquals("paid bob", rest.getForObject("/pay?user=bob", String.class));
        // The method tag picks out the pay call's own timer, so the earlier /query call cannot
        // raise this count.
        assertEquals(1, registry.find("dbcp2-pool-info").tags("method", "pay", "datasource", "").timer().count());
    }
}
