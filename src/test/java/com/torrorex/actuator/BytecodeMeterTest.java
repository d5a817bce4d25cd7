/*
 * Boots the example with the aop way set to bytecode and the Byte Buddy scan limited to the
 * example's service package, then checks timers in the injected MeterRegistry. One test goes
 * through HTTP and expects one timer for a failing order call. The other calls the service by
 * reflection to show that a call made while the sampler is 0 leaves nothing on the thread that
 * changes how the next call is recorded.
 */
package com.torrorex.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.aspect.RecordKeyThreadHolder;
import com.torrorex.actuator.micrometer.aspect.aspectj.MeterAspect;
import com.torrorex.actuator.micrometer.config.MeterConfig;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;
import com.torrorex.example.ExampleApplication;

import io.micrometer.core.instrument.MeterRegistry;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * @MeterException woven by byte code (AppEnvListener, Agent, MeterAdvice). This class names no class of the
 * example's service package, so that those are loaded after the agent is installed.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"yvan.meter.annotation-config.aop-way=bytecode",
                "yvan.meter.annotation-config.byte-buddy.package-prefix=com.torrorex.example.service"})
public class BytecodeMeterTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MeterRegistry registry;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private MeterConfig meterConfig;

    @Test
    public void byteCodeTimesAThrowingAnnotatedMethod() {
        // No MeterAspect bean proves the aspect way is off, so any timer must come from woven
        // bytecode.
        assertTrue(context.getBeansOfType(MeterAspect.class).isEmpty());
        rest.getForObject("/order?user=bad", String.class);
        // Count 1 means the single request was recorded once, with tags user=bad, mod=shop and
        // lvl=s4.
        assertEquals(1, registry.find("order.ept").tags("user", "bad", "mod", "shop", "lvl", "s4").timer().count());
    }

    @Test
    public void anUnsampledCallLeavesNoContextOnItsThread() throws Exception {
        // Fetched by bean name and called through reflection, so no service type is referenced in
        // this class.
        Object service = context.getBean("exampleService");
        Method order = service.getClass().getMethod("order", String.class);
        // Clears any fingerprint left on this thread so earlier tests cannot affect the outcome.
        RecordKeyThreadHolder.clearFingerprint();
        meterConfig.setMeterSuccessWay(MeterSuccessWay.Parent);
        meterConfig.setSampler(0);
        // createSampler rebuilds the sampler from the config, so it must follow each setSampler.
        // The finally block restores 1 even if the call throws.
        MeterUtils.createSampler(meterConfig);
        try {
            order.invoke(service, "ann");
        } finally {
            meterConfig.setSampler(1);
            MeterUtils.createSampler(meterConfig);
        }
        // Runs on the same thread as the unsampled call, so any context that call left behind
        // would affect this one.
        order.invoke(service, "bob");
        assertEquals(1, registry.find("order.suc").tag("user", "bob").timer().count());
    }
}
