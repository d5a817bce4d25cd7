/*
 * Boots the example with DBCP2 monitoring on, a cron that fires every second, two named data
 * sources, and package scanning and annotation timers off. OtherPool adds a second in-memory H2
 * pool with three initial connections. The tests check the scheduled gauges for each data source,
 * the timer around DataSource calls, and the timer on physical connection creation.
 */
package com.torrorex.actuator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrorex.example.ExampleApplication;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * DBCP2 monitoring on the example's DBCP2 dataSource and a second DBCP2 pool: scheduled gauges, the DataSource aspect
 * (package scan off), connection creation; with the annotation timers off.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class,
        properties = {"yvan.meter.dbcp2-config.enabled=true", "yvan.meter.dbcp2-config.cron=* * * * * ?",
                "yvan.meter.dbcp2-config.datasource-name=dataSource,otherDataSource",
                "yvan.meter.package-config.enable=false", "yvan.meter.annotation-config.enable=false"})
@Import(Dbcp2MeterTest.OtherPool.class)
public class Dbcp2MeterTest {

    @Autowired
    private DataSource dataSource;

    @Autowired
    @Qualifier("otherDataSource")
    private DataSource otherDataSource;

    @Autowired
    private MeterRegistry registry;

    @Test
    public void meterTaskGaugesMinIdleAndMaxActive() throws Exception {
        // Holds a connection open and polls up to 30 times at 100 ms until the scheduled task has
        // registered the max_active gauge.
        try (Connection connection = dataSource.getConnection()) {
            for (int i = 0; i < 30 && registry.find("dataSource-dbcp2-pool-info-max_active").gauge() == null; i++) {
                Thread.sleep(100);
            }
        }
        // Gauge names are prefixed with the data source's name, which is also carried as the
        // datasourceName tag.
        assertNotNull(registry.find("dataSource-dbcp2-pool-info-max_active").tag("datasourceName", "dataSource").gauge());
        assertNotNull(registry.find("dataSource-dbcp2-pool-info-min_idle").tag("datasourceName", "dataSource").gauge());
    }

    @Test
    public void meterTaskGaugesEachPoolApart() throws Exception {
        dataSource.getConnection().close();
        otherDataSource.getConnection().close();
        // 1.5 s covers at least one run of the every-second cron.
        Thread.sleep(1500);
        // 3 is the initial size set on OtherPool's pool, and delta 0 demands an exact match.
        assertEquals(3, registry.find("otherDataSource-dbcp2-pool-info-min_idle").gauge().value(), 0);
    }

    @Test
    public void aspectTimesDataSourceCalls() throws Exception {
        dataSource.getConnection().close();
        // maxTotal 8 is DBCP2's default pool maximum, read from the pool into a tag.
        assertFalse(registry.find("dbcp2-pool-info").tags("method", "getConnection", "maxTotal", "8").timers().isEmpty());
    }

    @Test
    public void physicalConnectionCreationIsTimed() throws Exception {
        dataSource.getConnection().close();
        // At least one, because other tests in the same context may already have created
        // connections.
        assertTrue(registry.find("dbcp2-pool-info-create_connection").timer().count() >= 1);
    }

    @TestConfiguration
    static class OtherPool {

        @Bean
        public BasicDataSource otherDataSource() {
            BasicDataSource dataSource = new BasicDataSource();
            // A separate in-memory database name keeps this pool apart from the primary one.
            dataSource.setUrl("jdbc:h2:mem:other");
            dataSource.setInitialSize(3);
            return dataSource;
        }
    }
}
