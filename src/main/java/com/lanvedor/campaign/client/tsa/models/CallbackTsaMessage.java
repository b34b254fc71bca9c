package com.lanvedor.campaign.client.tsa.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Callback part of the agent service's reply; nothing reads it, so it has no members.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallbackTsaMessage {
}
