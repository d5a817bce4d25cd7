/*
 * Maps five GET endpoints that pass one request parameter straight to ExampleService or
 * ScanService and return their string. /query instead returns the int from a database query.
 */
package com.torrorex.example;

import com.torrorex.example.scan.ScanService;
import com.torrorex.example.service.ExampleService;

import java.sql.SQLException;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    private final ExampleService exampleService;

    private final ScanService scanService;

    public ExampleController(ExampleService exampleService, ScanService scanService) {
        this.exampleService = exampleService;
        this.scanService = scanService;
    }

    @GetMapping("/order")
    public String order(@RequestParam String user) {
        return exampleService.order(user);
    }

    @GetMapping("/visit")
    public String visit(@RequestParam String page) {
        return exampleService.visit(page);
    }

    @GetMapping("/stock")
    public String stock(@RequestParam String item) {
        return exampleService.stock(item);
    }

    @GetMapping("/pay")
    public String pay(@RequestParam String user) {
        return scanService.pay(user);
    }

    /**
     * SQLException is declared rather than caught, so a failed query propagates out of the
     * handler.
     */
    @GetMapping("/query")
    public int query() throws SQLException {
        return exampleService.query();
    }
}
