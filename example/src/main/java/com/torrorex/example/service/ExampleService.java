/*
 * Holds example methods the starter measures in three ways. order and visit carry annotations,
 * stock records by hand through the static utilities, and query runs SQL on the injected
 * DataSource.
 */
package com.torrorex.example.service;

import com.torrorex.actuator.micrometer.ManualMeterExceptionUtil;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.annotation.MeterCount;
import com.torrorex.actuator.micrometer.annotation.MeterException;
import com.torrorex.actuator.micrometer.exception.MeterExceptionBuilder;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

@Service
public class ExampleService {

    private final DataSource dataSource;

    public ExampleService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Timed by the annotation: "order.ept" when it throws, "order.suc" per meter-success-way.
     */
    @MeterException(name = "order", description = "place an order", module = "shop", tags = {"user", "#user"})
    public String order(String user) {
        // User "bad" gets a plain IllegalStateException, which carries none of the meter fields
        // set for "vip" below.
        if ("bad".equals(user)) {
            throw new IllegalStateException("bad user");
        }
        if ("vip".equals(user)) {
            // a thrown MeterException names the meter itself
            com.torrorex.actuator.micrometer.exception.MeterException ex = new com.torrorex.actuator.micrometer.exception.MeterException();
            ex.setName("order_vip");
            ex.setDescription("vip order refused");
            ex.setTags(new String[]{"reason", "quota"});
            ex.setModule("vip");
            throw ex;
        }
        return "ordered " + user;
    }

    @MeterCount(name = "visit", description = "page visits", tags = {"page", "#page"})
    public String visit(String page) {
        return "visited " + page;
    }

    /**
     * Recorded by hand: "stock.ept".
     */
    public String stock(String item) {
        // Nothing is thrown here: the exception is only recorded, the counter call passes 1 with
        // an item tag, and each call returns "no <item>".
        ManualMeterExceptionUtil.record(new MeterExceptionBuilder().name("stock").description("out of stock")
                .tags("item", item).build());
        MeterUtils.counter("stock.checks", "stock checks", 1, "item", item);
        return "no " + item;
    }

    /**
     * One query on the primary (DBCP2) data source.
     */
    public int query() throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // "select 1" yields one row, so next() is true and 1 comes back. The try block closes
            // the connection, handing it back to DBCP2.
            return connection.createStatement().executeQuery("select 1").next() ? 1 : 0;
        }
    }
}
