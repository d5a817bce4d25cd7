/*
 * Health indicator that reports DOWN in two cases. The first is when the current web request
 * carries an rd= query parameter that does not match this instance's random value. The second is
 * when the shared boom flag in HealthController is set. Otherwise it reports UP.
 */
package com.torrorex.actuator.health.indicator;

import com.torrorex.actuator.common.IdUtils;
import com.torrorex.actuator.health.controller.HealthController;
import com.torrorex.actuator.health.exception.BoomException;

import java.util.Arrays;
import java.util.List;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BoomIndicator extends AbstractHealthIndicator {
    private static final String INSTANCE_RANDOM_VALUE_PARAM_PRE = "rd=";


    @Override
    protected void doHealthCheck(Health.Builder builder) {
        // 如果傳入了实例检查随机数,则进行相关校验
        if (RequestContextHolder.getRequestAttributes() != null) {
            // The cast assumes the request attributes are servlet based.
            ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            String queryString = requestAttributes.getRequest().getQueryString();
            if (!StringUtils.isEmpty(queryString)) {
                String checkRd = String.format("%s%s", INSTANCE_RANDOM_VALUE_PARAM_PRE, IdUtils.getInstanceRandomValue());
                List<String> params = Arrays.asList(queryString.split("&"));
                // With an instance value of 42, checkRd is "rd=42". A query of "rd=7&x=1" reports
                // down, "rd=42" passes, and "x=1" skips the check. Any exact match passes, so
                // "rd=7&rd=42" is also accepted.
                if (params.stream().anyMatch(param -> param.startsWith(INSTANCE_RANDOM_VALUE_PARAM_PRE)) && !params.contains(checkRd)) {
                    builder.down(new BoomException("instance random value is not fit heath check down"));
                    return;
                }
            }
        }

        // Reached when there is no request, the query is empty, or the rd check passed.
        if (HealthController.IS_BOOM_DOWN) {
            builder.down(new BoomException("already boom down for heath check"));
        } else {
            builder.up();
        }
    }
}
