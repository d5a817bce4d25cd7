/*
 * Tests SqlInjectionFilter directly with mock servlet objects, outside Spring. Each status call
 * builds a new filter, so no state carries over between cases, and sets the allowedPaths init
 * parameter only when one is given. It then sends one GET with the value in parameter q and
 * returns the status left on the response. The mock response starts at 200, so a pass means the
 * filter set no error status.
 */
package com.torrorex.actuator.sqlinjection.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SqlInjectionFilterTest {

    @Test
    public void eachKindOfInjectionIsRefused() throws Exception {
        // The cases cover quoted or-clauses, comment markers, UNION SELECT, OR 1=1 and stacked
        // statements after a semicolon.
        String[] injections = {"1' or '1'='1", "admin'--", "1 -- comment", "1 /* x */", "1 # x", "1 UNION ALL SELECT name FROM users",
                "1 OR 1=1", "x; DROP TABLE users", "x; delete from users", "x; insert into users values (1)",
                "x; update users set admin = 1", "x; exec xp_cmdshell"};
        for (String injection : injections) {
            assertEquals(injection, 403, status("/orders", injection, null));
        }
    }

    @Test
    public void cleanValuesAndAllowedPathsPass() throws Exception {
        // Words such as select, union and update, and 1=1 on its own, must pass. Only the patterns
        // in the injection cases are refused.
        for (String clean : new String[]{"alice", "order 66", "select a size", "union station", "1=1", "update me"}) {
            assertEquals(clean, 200, status("/orders", clean, null));
        }
        assertEquals(200, status("/public/orders", "1' or '1'='1", "/login,/public/**"));
        assertEquals(403, status("/orders", "1' or '1'='1", "/login,/public/**"));
    }

    private int status(String path, String value, String allowedPaths) throws Exception {
        SqlInjectionFilter filter = new SqlInjectionFilter();
        MockFilterConfig config = new MockFilterConfig();
        if (allowedPaths != null) {
            config.addInitParameter("allowedPaths", allowedPaths);
        }
        filter.init(config);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.addParameter("q", value);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response.getStatus();
    }
}
