/*
 * Serves small operational HTTP endpoints. /ok and /boom share the static IS_BOOM_DOWN flag, which
 * BoomIndicator also reads, so one POST to /boom switches both the plain check and the actuator
 * health. The DNS endpoints clear or display the JVM's address cache through DnsUtils. /rest-test
 * makes two outbound GET requests, and /time echoes timestamps around a short sleep.
 */
package com.torrorex.actuator.health.controller;

import com.google.common.collect.Lists;
import com.torrorex.actuator.common.DnsUtils;
import com.torrorex.actuator.common.Utils;
import com.torrorex.actuator.health.controller.dto.BoomRequest;
import com.torrorex.actuator.health.controller.dto.DnsRequest;
import com.torrorex.actuator.health.exception.BoomException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/")
public class HealthController {
    /**
     * Volatile, so a change made by /boom on one request thread is seen by later /ok calls and
     * health checks on other threads. It starts false and is shared by the whole process.
     */
    public static volatile boolean IS_BOOM_DOWN = false;

    @RequestMapping(value = {"/ok", "/ok.html","/ok.json"}, method = RequestMethod.GET)
    public String ok() {
        if (IS_BOOM_DOWN) {
            throw new BoomException("already boom down for heath check");
        }
        return "ok";
    }

    @RequestMapping(value = "/boom", method = RequestMethod.POST)
    public String boom(@RequestBody BoomRequest request) {
        // A body without the field leaves the boolean false, which clears the flag.
        IS_BOOM_DOWN = request.isBoom();
        return "boom is " + IS_BOOM_DOWN;
    }

    @RequestMapping(value = "/dns/clean", method = RequestMethod.POST)
    public Map<String, Object> dnsRefresh(@RequestBody(required = false) DnsRequest request) {
        Map<String, Object> result = new HashMap<>();
        String host = Utils.asString(request != null ? request.getHost() : null);
        boolean success;
        // An empty or null host clears the whole cache; otherwise only that host's entry is
        // cleared.
        if (StringUtils.isEmpty(host)) {
            success = DnsUtils.cleanCacheAll();
        } else {
            success = DnsUtils.cleanCache(host);
        }
        result.put("success", success);
        return result;
    }

    @RequestMapping(value = "/dns/get", method = RequestMethod.GET)
    public Map<String, Object> dnsGet(@RequestParam(required = false, value = "host") String host) {
        Map<String, Object> result = new HashMap<>();
        boolean success = true;
        // When DnsUtils returns no map, success becomes false and no data key is added, but the
        // TTL properties are still reported.
        Map<String, String[]> data = DnsUtils.getCacheMapToDisplay(DnsUtils.getCacheMap());
        if (data == null) {
            success = false;
        } else if (StringUtils.isEmpty(host)) {
            result.put("data", data);
        } else {
            // For an unknown host, Arrays.toString(null) yields the text "null".
            result.put("data", Arrays.toString(data.getOrDefault(host, null)));
        }
        List<String> ttlParamNames = Lists.newArrayList("networkaddress.cache.ttl", "sun.net.inetaddr.ttl",
                "networkaddress.cache.negative.ttl", "sun.net.inetaddr.negative.ttl");
        // System properties that are not set appear with null values.
        for (String ttlParamName : ttlParamNames) {
            result.put(ttlParamName, System.getProperty(ttlParamName));
        }
        result.put("success", success);
        return result;
    }

    @RequestMapping(value = "/rest-test", method = RequestMethod.GET)
    public Map<String, Object> restTest() {
        RestTemplate template = new RestTemplate();
        Map<String, Object> result = new LinkedHashMap<>();

        // An empty body counts as fail. A request that fails makes getForObject throw, so the
        // method then returns no result map.
        String outsideContent = template.getForObject("http://www.baidu.com", String.class);
        if (StringUtils.isEmpty(outsideContent)) {
            result.put("outside", "fail");
        } else {
            result.put("outside", "success");
        }

        // This calls this service's own /ok on port 8080, so while the boom flag is set this
        // request gets an error response.
        String innerContent = template.getForObject("http://localhost:8080/ok", String.class);
        if (StringUtils.isEmpty(innerContent)) {
            result.put("inner", "fail");
        } else {
            result.put("inner", "success");
        }
        // success is true whenever both requests returned a body or an empty response.
        result.put("success", true);
        return result;
    }

    @RequestMapping(value = "/time", method = RequestMethod.GET)
    public Map<String, Long> time(Long t1) {
        Map<String, Long> timeRp = new LinkedHashMap<>();
        timeRp.put("t1", t1);
        long start = System.currentTimeMillis();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        long cost = System.currentTimeMillis() - start;
        timeRp.put("t2", start);
        timeRp.put("t3", start + cost);
        return timeRp;
    }
}
