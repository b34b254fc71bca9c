/*
 * Unchecked exception holding the HTTP status and response body of a failed Meta API call.
 */
package com.lanvedor.campaign.client.meta.dto;

import org.springframework.http.HttpStatusCode;

public class MetaApiException extends RuntimeException {
  private final HttpStatusCode status;
  private final String errorBody;

  public MetaApiException(HttpStatusCode status, String errorBody) {
    super("Meta API Error: " + status + " - " + errorBody);
    this.status = status;
    this.errorBody = errorBody;
  }

  public HttpStatusCode getStatus() {
    return status;
  }

  public String getErrorBody() {
    return errorBody;
  }

  /**
   * For failures with no HTTP response, getStatus() returns null and getErrorBody() returns the
   * message itself.
   */
  public MetaApiException(String message) {
    super(message);
    this.status = null;
    this.errorBody = message;
  }
}
