/*
 * Unchecked exception carrying only a message, used as the reason when health is reported down.
 */
package com.torrorex.actuator.health.exception;

public class BoomException extends RuntimeException{
    public BoomException(String message) {
        super(message);
    }
}
