/*
 * Starts the example application with every pool-meter switch set to disable and both annotation
 * and manual recording turned off. It then checks that none of those meters exist. With
 * annotation-config off, the context must hold no MeterAspect bean, and the order and stock
 * endpoints still answer without leaving any .ept timer.
 */
package com.torrorex.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrorex.actuator.micrometer.aspect.aspectj.MeterAspect;
import com.torrorex.example.ExampleApplication;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The switches that turn meters off: yvan-health.disable-*, annotation-config.enable, manual-config.enable.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"yvan-health.disable-thread-pool-meters=true", "yvan-health.disable-data-source-meters=true",
                "yvan-health.disable-redis-meters=true", "yvan.meter.annotation-config.enable=false",
                "yvan.meter.manual-config.enable=false"})
public class MeterSwitchesTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MeterRegistry registry;

    @Autowired
    private ApplicationContext context;

    @Test
    public void disabledPoolMetersAreNotRegistered() {
        // Each family is checked by one gauge name from it: thread pools, data sources and the two
        // Redis clients.
        assertNull(registry.find("thread.pool.core.size").gauge());
        assertNull(registry.find("jdbc.datasource.total.connections").gauge());
        assertNull(registry.find("lettuce.idle.connections").gauge());
        assertNull(registry.find("jedis.idle.connections").gauge());
    }

    @Test
    public void disabledAnnotationAndManualConfigRecordNothing() {
        assertTrue(context.getBeansOfType(MeterAspect.class).isEmpty());
        // The order response itself isn't checked; only the missing timer matters.
        rest.getForObject("/order?user=bad", String.class);
        // Stock still returns its normal body, so turning off manual-config stops the recording
        // but not the call.
        assertEquals("no stock", rest.getForObject("/stock?item=stock", String.class));
        assertNull(registry.find("order.ept").timer());
        assertNull(registry.find("stock.ept").timer());
    }
}
