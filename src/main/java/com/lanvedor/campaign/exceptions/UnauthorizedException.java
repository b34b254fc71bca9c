/*
 * Unchecked exception carrying only a message; the global handler maps it to 401.
 */
package com.lanvedor.campaign.exceptions;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
