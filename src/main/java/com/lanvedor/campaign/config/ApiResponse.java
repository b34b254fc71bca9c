/*
 * Wraps every reply in the same shape: a success flag, an HTTP-style status, a message, an
 * optional payload and optional error details. The static factories fix these fields for the usual
 * cases. Because of NON_NULL, null message, data and errors are left out of the JSON.
 */
package com.lanvedor.campaign.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response envelope of the older routes and of the security handlers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiResponse<T> {

    /**
     * Primitive fields are never null, so success and status always appear in the JSON.
     */
    private boolean success;
    private int status;
    private String message;
    private T data;
    /**
     * Declared as Object so that any error structure, such as a map of field messages, can be
     * carried.
     */
    private Object errors;

    /**
     * Sets success true, status 200 and message "OK", with the given payload.
     */
    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(true, 200, "OK", data, null);
    }

    /**
     * Returns a 200 success that has a message but no payload.
     */
    public static <T> ApiResponse<T> okMessage(String message) {
        return new ApiResponse<>(true, 200, message, null, null);
    }

    public static <T> ApiResponse<T> error(int status, String message) {
        return new ApiResponse<>(false, status, message, null, null);
    }

    /**
     * A String argument selects the String overload above, because String is more specific than
     * Object; this overload is chosen only for other types.
     */
    public static <T> ApiResponse<T> error(int status, Object errors) {
        return new ApiResponse<>(false, status, "Error de validación", null, errors);
    }

    /**
     * Builds exactly what error(int, String) builds.
     */
    public static <T> ApiResponse<T> errorAuth(int status, String message) {
        return new ApiResponse<>(false, status, message, null, null);
    }

    /**
     * Also identical to error(int, String).
     */
    public static <T> ApiResponse<T> errorMessage(int status, String message) {
        return new ApiResponse<>(false, status, message, null, null);
    }
}
