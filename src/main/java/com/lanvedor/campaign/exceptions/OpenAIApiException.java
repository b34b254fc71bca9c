/*
 * Runtime exception for failed OpenAI calls, holding the upstream status and error body for
 * GlobalExceptionHandler.
 */
package com.lanvedor.campaign.exceptions;

import org.springframework.http.HttpStatusCode;

public class OpenAIApiException extends RuntimeException {
    private final HttpStatusCode status;
    private final String errorBody;

    public OpenAIApiException(HttpStatusCode status, String errorBody) {
        super("OpenAI API Error: " + status + " - " + errorBody);
        this.status = status;
        this.errorBody = errorBody;
    }

    public OpenAIApiException(String message) {
        super(message);
        // A message-only failure has no status, so the handler maps it to 502 and uses the message
        // as body.
        this.status = null;
        this.errorBody = message;
    }

    public HttpStatusCode getStatus() {
        return status;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
