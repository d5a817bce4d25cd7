package com.torrorex.actuator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrorex.example.ExampleApplication;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Jobs 18 to 20 on the example's DBCP2 dataSource: scheduled gauges, the DataSource aspect (package scan off),
 * connection creation.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class,
        properties = {"yvan.meter.dbcp2-config.enabled=true", "yvan.meter.dbcp2-config.cron=* * * * * ?",
                "yvan.meter.package-config.enable=false"})
public class Dbcp2JobsTest {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private MeterRegistry registry;

    @Test
    public void meterTaskGaugesMinIdleAndMaxActive() throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            for (int i = 0; i < 30 && registry.find("dataSource-dbcp2-pool-info-max_active").gauge() == null; i++) {
                Thread.sleep(100);
            }
        }
        assertNotNull(registry.find("dataSource-dbcp2-pool-info-max_active").tag("datasourceName", "dataSource").gauge());
        assertNotNull(registry.find("dataSource-dbcp2-pool-info-min_idle").tag("datasourceName", "dataSource").gauge());
    }

    @Test
    public void aspectTimesDataSourceCalls() throws Exception {
        dataSource.getConnection().close();
        assertFalse(registry.find("dbcp2-pool-info").tags("method", "getConnection", "maxTotal", "8").timers().isEmpty());
    }

    @Test
    public void physicalConnectionCreationIsTimed() throws Exception {
        dataSource.getConnection().close();
        assertTrue(registry.find("dbcp2-pool-info-create_connection").timer().count() >= 1);
    }
}
