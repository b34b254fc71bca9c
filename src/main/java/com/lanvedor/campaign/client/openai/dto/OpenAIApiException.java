/*
 * Runtime exception for a failed OpenAI call that keeps the HTTP status and raw error body apart
 * from the message. The first constructor builds its message from both parts.
 */
package com.lanvedor.campaign.client.openai.dto;

import org.springframework.http.HttpStatusCode;

/**
 * Excepción personalizada para errores de la API de OpenAI.
 */
public class OpenAIApiException extends RuntimeException {
    
    private final HttpStatusCode status;
    private final String errorBody;
    
    public OpenAIApiException(HttpStatusCode status, String errorBody) {
        super("OpenAI API Error: " + status + " - " + errorBody);
        this.status = status;
        this.errorBody = errorBody;
    }
    
    /**
     * Used for failures without an HTTP response: getStatus returns null and getErrorBody returns
     * the message.
     */
    public OpenAIApiException(String message) {
        super(message);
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
