/*
 * Boots the example application on a random port with env=test and the cluster=west ext-tag pair
 * set. It then drives the application's endpoints and two nested test beans, and checks what the
 * shared MeterRegistry holds afterwards. Most tests look up a timer by its name plus the tags a
 * call should carry, and assert that its count rose by one. Others assert that a switch or a
 * sampler of zero leaves no timer at all. Every test shares one MeterConfig bean, so the sampler
 * and ext-tags tests put their values back in finally blocks.
 */
package com.torrorex.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.druid.pool.DruidDataSource;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.annotation.MeterException;
import com.torrorex.actuator.micrometer.aspect.RecordKeyThreadHolder;
import com.torrorex.actuator.micrometer.config.MeterConfig;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;
import com.torrorex.example.ExampleApplication;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Timers, counters and pool gauges on the example as it ships (meter-success-way All, package scan on), with env and
 * ext-tags set.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"yvan.meter.env=test", "yvan.meter.ext-tags=cluster,west"})
@Import(MeterRecordingTest.NestedCalls.class)
public class MeterRecordingTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MeterRegistry registry;

    @Autowired
    private MeterConfig meterConfig;

    @Autowired
    private Outer outer;

    @Autowired
    private DruidDataSource druidDataSource;

    @Autowired
    private Inner inner;

    @Test
    public void annotationTimesThrowsAndSuccesses() {
        rest.getForObject("/order?user=bad", String.class);
        // The expected tags join the call's own user, mod and mt tags with env=test and the
        // cluster=west pair from the ext-tags property.
        Timer ept = registry.find("order.ept").tags("user", "bad", "mod", "shop", "mt", "a", "env", "test", "cluster", "west").timer();
        assertEquals(1, ept.count());

        rest.getForObject("/order?user=vip", String.class);
        // The vip request records under its own name, order_vip.ept, with a reason tag and a mod
        // of vip. Micrometer's find matches only the listed tags, so any further tags on the timer
        // don't stop the match.
        assertEquals(1, registry.find("order_vip.ept").tags("reason", "quota", "mod", "vip", "user", "vip").timer().count());

        rest.getForObject("/order?user=ann", String.class);
        // The ann request takes the success path, so its count lands on order.suc rather than on
        // an .ept timer.
        assertEquals(1, registry.find("order.suc").tag("user", "ann").timer().count());
    }

    @Test
    public void successWaysPickWhichNestedCallIsTimed() {
        // Outer.call calls Inner.call, and both are annotated. Each success way picks which of the
        // two records: None picks neither, All both, Parent only the outer call and LastChild only
        // the inner one.
        assertEquals("[]", timedOf(MeterSuccessWay.None));
        assertEquals("[outer, inner]", timedOf(MeterSuccessWay.All));
        assertEquals("[outer]", timedOf(MeterSuccessWay.Parent));
        assertEquals("[inner]", timedOf(MeterSuccessWay.LastChild));
    }

    @Test
    public void disabledAnnotationAndSamplerZeroRecordNothing() {
        try {
            // The annotation sets enable to false, so although the method throws, no disabled.ept
            // timer may exist.
            inner.disabled();
            fail();
        } catch (IllegalStateException expected) {
            assertNull(registry.find("disabled.ept").timer());
        }

        // The new rate takes effect only after createSampler rebuilds the sampler. The finally
        // block sets the rate back to 1 and rebuilds it, so later tests in this shared context
        // still record.
        meterConfig.setSampler(0);
        MeterUtils.createSampler(meterConfig);
        try {
            rest.getForObject("/order?user=bad", String.class);
            rest.getForObject("/stock?item=pear", String.class);
        } finally {
            meterConfig.setSampler(1);
            MeterUtils.createSampler(meterConfig);
        }
        // These checks run after the sampler is restored, and they pass only if nothing was
        // recorded while the rate was 0.
        assertNull(registry.find("order.ept").tag("user", "bad").timer());
        assertNull(registry.find("stock.ept").tag("item", "pear").timer());
    }

    @Test
    public void packageScanTimesThrownMeterExceptions() {
        rest.getForObject("/pay?user=bad", String.class);
        // Here mt is s, where the annotated order call tags a and the manual stock record tags m.
        assertEquals(1, registry.find("pay.ept").tags("user", "bad", "mt", "s").timer().count());
    }

    @Test
    public void manualRecordTimesOneException() {
        rest.getForObject("/stock?item=apple", String.class);
        // The manual record path marks its timer with mt=m.
        assertEquals(1, registry.find("stock.ept").tags("item", "apple", "mt", "m").timer().count());
    }

    @Test
    public void meterCountCountsEachCall() {
        rest.getForObject("/visit?page=home", String.class);
        rest.getForObject("/visit?page=home", String.class);
        // Counter values are doubles, hence the delta of 0. Two calls with the same page tag add
        // up on one counter.
        assertEquals(2, registry.find("visit").tag("page", "home").counter().count(), 0);
    }

    @Test
    public void meterUtilsRegistersEachKindOfMeter() {
        // The same name and tags are registered twice with different objects.
        MeterUtils.gauge("queue", "queue", new AtomicInteger(1), AtomicInteger::get, "k", "v");
        MeterUtils.gauge("queue", "queue", new AtomicInteger(2), AtomicInteger::get, "k", "v");
        // The test expects one gauge, reading 2 from the second object and carrying the
        // cluster=west ext-tag.
        assertEquals(1, registry.find("queue").gauges().size());
        assertEquals(2, registry.find("queue").tag("cluster", "west").gauge().value(), 0);
        // remove takes the meter type plus the name and tags, and must drop the gauge from the
        // registry.
        MeterUtils.remove(Meter.Type.GAUGE, "queue", "k", "v");
        assertNull(registry.find("queue").gauge());

        // This counter call passes an amount, so one call yields a count of 3.
        MeterUtils.counter("calls", "calls", 3, "k", "v");
        MeterUtils.timer("work", "work", "k", "v").record(5, TimeUnit.MILLISECONDS);
        // A zero-length record still adds one to the count.
        MeterUtils.zeroTimer("hits", "hits", "k", "v").record(0, TimeUnit.MILLISECONDS);
        // start with no matching stop leaves one active task.
        MeterUtils.longTaskTimer("batch", "batch", "k", "v").start();
        assertEquals(3, registry.find("calls").tag("k", "v").counter().count(), 0);
        assertEquals(1, registry.find("work").tag("cluster", "west").timer().count());
        assertEquals(1, registry.find("hits").timer().count());
        assertEquals(1, registry.find("batch").longTaskTimer().activeTasks());
    }

    @Test
    public void oddTagsAreRefused() {
        try {
            // A single tag string can't form a key/value pair, so counter throws
            // IllegalArgumentException.
            MeterUtils.counter("odd", "odd", "k");
            fail();
        } catch (IllegalArgumentException expected) {
            // tags come in key, value pairs
        }
        // A lone ext-tag entry is rejected the same way, checked when the next meter is made. The
        // finally block restores the pair that the other tests expect.
        meterConfig.setExtTags("cluster");
        try {
            MeterUtils.counter("odd", "odd", "k", "v");
            fail();
        } catch (IllegalArgumentException expected) {
            // so do ext-tags
        } finally {
            meterConfig.setExtTags("cluster,west");
        }
    }

    @Test
    public void poolGaugesHaveLiveValues() throws Exception {
        // The gauges read live pool state: a core size of 2 for thread_1, 10 total and 10 idle for
        // pools with nothing borrowed, and 0 active.
        assertEquals(2, registry.find("thread.pool.core.size").tag("name", "thread_1").gauge().value(), 0);
        assertEquals(10, registry.find("jdbc.datasource.total.connections").tag("url", "jdbc:h2:mem:hikari").gauge().value(), 0);
        assertEquals(0, registry.find("jdbc.datasource.active.connections").tag("url", "jdbc:h2:mem:druid").gauge().value(), 0);
        assertEquals(10, registry.find("jdbc.datasource.idle.connections").tag("url", "jdbc:h2:mem:route").gauge().value(), 0);
        // The route pool's name must start with route_, and only that prefix is fixed.
        assertTrue(registry.find("jdbc.datasource.idle.connections").tag("url", "jdbc:h2:mem:route").gauge().getId().getTag("name").startsWith("route_"));
        // Both Redis client gauges read 0 idle.
        assertEquals(0, registry.find("lettuce.idle.connections").gauge().value(), 0);
        assertEquals(0, registry.find("jedis.idle.connections").gauge().value(), 0);
        // Holding one connection open from the Druid pool moves it out of idle, so idle reads 0
        // and total reads 1 until try-with-resources closes it.
        try (Connection connection = druidDataSource.getConnection()) {
            assertEquals(0, registry.find("jdbc.datasource.idle.connections").tag("url", "jdbc:h2:mem:druid").gauge().value(), 0);
            assertEquals(1, registry.find("jdbc.datasource.total.connections").tag("url", "jdbc:h2:mem:druid").gauge().value(), 0);
        }
    }

    @Test
    public void prometheusScrapeIsLimitedToFourIn15Seconds() throws InterruptedException {
        // Four scrapes fit within the limit.
        for (int i = 0; i < 4; i++) {
            assertEquals(200, rest.getForEntity("/actuator/prometheus", String.class).getStatusCodeValue());
        }
        // A fifth scrape in the same window gets a 500 and leaves a health_scrape_overload.ept
        // timer.
        assertEquals(500, rest.getForEntity("/actuator/prometheus", String.class).getStatusCodeValue());
        assertNotNull(registry.find("health_scrape_overload.ept").timer());

        // After a pause of just over five seconds, the scrape body must list the overload timer
        // with its dots turned to underscores, as the Prometheus format renders names.
        Thread.sleep(5100);
        assertTrue(rest.getForObject("/actuator/prometheus", String.class).contains("health_scrape_overload_ept"));
    }

    // Sets the success way on the shared config and clears the thread-held fingerprint so the call
    // starts without one. It then calls outer once and reports which of outer.suc and inner.suc
    // grew, as a bracketed list in call order; for example "[outer, inner]" under All.
    private String timedOf(MeterSuccessWay way) {
        meterConfig.setMeterSuccessWay(way);
        RecordKeyThreadHolder.clearFingerprint();
        long outerBefore = count("outer.suc");
        long innerBefore = count("inner.suc");
        outer.call();
        StringBuilder timed = new StringBuilder();
        if (count("outer.suc") > outerBefore) {
            timed.append("outer");
        }
        if (count("inner.suc") > innerBefore) {
            timed.append(timed.length() > 0 ? ", " : "").append("inner");
        }
        return "[" + timed + "]";
    }

    // A timer that was never registered counts as 0, so the first call in a test still gets a
    // baseline.
    private long count(String name) {
        Timer timer = registry.find(name).timer();
        return timer == null ? 0 : timer.count();
    }

    // Imported at class level so that Inner and Outer are Spring beans, which lets the meter
    // aspect apply to their annotated methods.
    @TestConfiguration
    static class NestedCalls {

        @Bean
        public Inner inner() {
            return new Inner();
        }

        @Bean
        public Outer outer(Inner inner) {
            return new Outer(inner);
        }
    }

    public static class Inner {

        @MeterException(name = "inner", description = "inner call")
        public String call() {
            return "inner";
        }

        /**
         * With enable=false the meter is off for this method, yet the method still throws.
         */
        @MeterException(name = "disabled", description = "not timed", enable = false)
        public void disabled() {
            throw new IllegalStateException("not timed");
        }
    }

    public static class Outer {

        /**
         * Holds the bean that Spring injects, not a new Inner, so outer.call reaches the annotated
         * inner.call through the bean's proxy.
         */
        private final Inner inner;

        public Outer(Inner inner) {
            this.inner = inner;
        }

        @MeterException(name = "outer", description = "outer call")
        public String call() {
            return inner.call();
        }
    }
}
