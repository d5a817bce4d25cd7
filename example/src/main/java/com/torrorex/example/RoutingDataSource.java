package com.torrorex.example;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * A routing data source that keeps its targets in a dataSourceMap, as dynamic data source libraries do.
 */
public class RoutingDataSource extends AbstractRoutingDataSource {

    private final Map<Object, Object> dataSourceMap;

    public RoutingDataSource(Map<String, DataSource> dataSources) {
        this.dataSourceMap = new HashMap<>(dataSources);
        setTargetDataSources(dataSourceMap);
        setDefaultTargetDataSource(dataSources.values().iterator().next());
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return null;
    }
}
