/*
 * Data holder pairing an event type string with a callback message; Lombok generates accessors and
 * both constructors.
 */
package com.lanvedor.campaign.client.tsa.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResponseMessageEvent {
    private String eventType;
    private CallbackTsaMessage callbackTsaMessage;
}
