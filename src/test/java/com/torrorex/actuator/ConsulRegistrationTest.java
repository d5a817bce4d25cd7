/*
 * Starts a ConsulAgent on port 18500 before the Spring context loads and points the application at
 * it with a 500 ms check interval and a 2 s critical timeout, then checks registration through the
 * catalog. Setting the static boom flag on HealthController makes the health check fail, so the
 * agent drops the service. The application is then expected to register it again, with a check URL
 * carrying the instance random value. A second test calls the private time parser by reflection.
 */
package com.torrorex.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.catalog.model.CatalogService;
import com.torrorex.actuator.common.IdUtils;
import com.torrorex.actuator.consul.ConsulDiscoveryAutoConfiguration;
import com.torrorex.actuator.health.controller.HealthController;
import com.torrorex.example.ExampleApplication;

import consul.ConsulAgent;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Registration with the Consul agent stand-in (stubs/), and re-registration once it drops the service.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"spring.cloud.consul.enabled=true", "spring.cloud.consul.host=127.0.0.1", "spring.cloud.consul.port=18500",
                "spring.cloud.consul.discovery.ip-address=127.0.0.1", "spring.cloud.consul.discovery.health-check-interval=500ms",
                "spring.cloud.consul.discovery.health-check-critical-timeout=2s"})
public class ConsulRegistrationTest {

    private static ConsulAgent agent;

    @Autowired
    private ConsulClient client;

    @Autowired
    @Qualifier("consulRegistrationService")
    private NewService newService;

    @BeforeClass
    public static void startAgent() throws Exception {
        // Runs in @BeforeClass so the agent is listening before the context registers the service.
        agent = new ConsulAgent(18500);
    }

    @AfterClass
    public static void stopAgent() {
        // Resets the static flag so later test classes in the same JVM do not start with a failing
        // health check.
        HealthController.IS_BOOM_DOWN = false;
        agent.stop();
    }

    @Test
    public void registersAndRegistersAgainWhenDropped() throws InterruptedException {
        assertTrue(waitFor(this::listed));
        // 8080 because the context uses the defined port.
        assertEquals(8080, catalog().get(0).getServicePort().intValue());

        // A failing health check turns critical, and after the 2 s timeout the agent deregisters
        // the service.
        HealthController.IS_BOOM_DOWN = true;
        assertTrue(waitFor(() -> !listed()));
        assertTrue(waitFor(this::listed));
        // The check URL of the new registration ends with rd set to this instance's random value.
        assertTrue(newService.getCheck().getHttp().endsWith("/actuator/health?rd=" + IdUtils.getInstanceRandomValue()));

        HealthController.IS_BOOM_DOWN = false;
        // Three seconds is longer than the 2 s timeout. With health restored, the service must
        // still be listed afterwards.
        Thread.sleep(3000);
        assertTrue(listed());
    }

    @Test
    public void criticalTimeoutIsReadInItsUnit() {
        ConsulDiscoveryAutoConfiguration configuration = new ConsulDiscoveryAutoConfiguration();
        // Expected millisecond values: 30s gives 30000, uppercase 2M gives 120000, 1h gives
        // 3600000, 500ms gives 500, and the unknown suffix in 500x leaves 500.
        assertEquals(30000L, (long) ReflectionTestUtils.invokeMethod(configuration, "parseTimeStringToMillis", "30s"));
        assertEquals(120000L, (long) ReflectionTestUtils.invokeMethod(configuration, "parseTimeStringToMillis", "2M"));
        assertEquals(500L, (long) ReflectionTestUtils.invokeMethod(configuration, "parseTimeStringToMillis", "500x"));
        assertEquals(3600000L, (long) ReflectionTestUtils.invokeMethod(configuration, "parseTimeStringToMillis", "1h"));
        assertEquals(500L, (long) ReflectionTestUtils.invokeMethod(configuration, "parseTimeStringToMillis", "500ms"));
    }

    private List<CatalogService> catalog() {
        return client.getCatalogService("yvan-example", QueryParams.DEFAULT).getValue();
    }

    private boolean listed() {
        // Matches on the id of the registered NewService bean, so another instance with the same
        // name does not count.
        return catalog().stream().anyMatch(service -> service.getServiceId().equals(newService.getId()));
    }

    // Polls up to 100 times at 100 ms, about 10 s in all, and returns as soon as the condition
    // holds.
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
