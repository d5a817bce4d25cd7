/*
 * Body of the /boom request. Its single flag defaults to false.
 */
package com.torrorex.actuator.health.controller.dto;

public class BoomRequest {
    private boolean boom;

    public boolean isBoom() {
        return boom;
    }

    public void setBoom(boolean boom) {
        this.boom = boom;
    }
}
