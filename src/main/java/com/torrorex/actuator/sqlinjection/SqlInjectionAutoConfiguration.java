/*
 * Registers a servlet filter guarding against SQL injection, only in servlet web applications and
 * only when yvan.sql-injection.enabled is "true". The bound SqlInjectionProperties decide the URL
 * patterns, the filter order and an allowedPaths init parameter handed to the filter.
 */
package com.torrorex.actuator.sqlinjection;

import com.google.common.collect.Lists;
import com.torrorex.actuator.sqlinjection.filter.SqlInjectionFilter;

import java.util.Arrays;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * sql注入防护配置类
 */

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties({SqlInjectionProperties.class})
public class SqlInjectionAutoConfiguration {

    /***
     * @Description: 配置sql注入防护filter
     * @Param: [sqlInjectionProperties]
     */
    @Bean
    @ConditionalOnProperty(prefix = "yvan.sql-injection", value = "enabled", havingValue = "true")
    public FilterRegistrationBean<SqlInjectionFilter> sqlInjectionFilterRegistration(SqlInjectionProperties sqlInjectionProperties) {
        SqlInjectionFilter sqlInjectionFilter = new SqlInjectionFilter();
        // The empty ServletRegistrationBean array ties the filter to no servlet, so only the URL
        // patterns set below decide where it runs.
        FilterRegistrationBean<SqlInjectionFilter> registrationBean = new FilterRegistrationBean(sqlInjectionFilter, new ServletRegistrationBean[0]);
        if (StringUtils.isEmpty(sqlInjectionProperties.getSqlFilterUrl())) {
            // With no URLs configured, the filter covers every request path.
            registrationBean.setUrlPatterns(Lists.newArrayList("/*"));
        } else {
            String[] urls = sqlInjectionProperties.getSqlFilterUrl().split(",");
            registrationBean.setUrlPatterns(Arrays.asList(urls));
        }

        //设置顺序
        if (sqlInjectionProperties.getOrder() != null) {
            registrationBean.setOrder(sqlInjectionProperties.getOrder());
        }
        //设置允许访问的白名单
        if (!StringUtils.isEmpty(sqlInjectionProperties.getAllowedPaths())) {
            // The allowedPaths string is passed to the filter as one unchanged value;
            // SqlInjectionFilter decides how it is parsed.
            registrationBean.addInitParameter("allowedPaths", sqlInjectionProperties.getAllowedPaths());
        }
        return registrationBean;
    }

}
