package com.lanvedor.campaign.exceptions;

import java.util.Map;

import lombok.Getter;
import org.springframework.http.HttpStatus;

/**
 * Business error carrying the HTTP status to answer with, an optional error code and optional
 * details; answered by the exception handlers.
 */
@Getter
public class CustomException extends RuntimeException {

    private final HttpStatus httpStatus;
    private final String code;
    private final Map<String, Object> detail;

    /**
     * code and detail stay null.
     */
    public CustomException(String message, HttpStatus httpStatus) {
        this(null, message, httpStatus, null);
    }

    /**
     * Argument order decides the meaning: this overload is (message, status, code) and the next is
     * (code, message, status), so swapping them puts the message in code.
     */
    public CustomException(String message, HttpStatus httpStatus, String code) {
        this(code, message, httpStatus, null);
    }

    public CustomException(String code, String message, HttpStatus httpStatus) {
        this(code, message, httpStatus, null);
    }

    public CustomException(String code, String message, HttpStatus httpStatus, Map<String, Object> detail) {
        super(message);
        this.code = code;
        this.httpStatus = httpStatus;
        this.detail = detail;
    }
}
