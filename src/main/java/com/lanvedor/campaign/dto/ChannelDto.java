/*
 * Channel record linked to a business phone id, with flags for integration and CRM flow.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChannelDto implements java.io.Serializable {
    /**
     * A fixed version id keeps earlier Java-serialized copies readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private String channel;
    private String value;
    private Long businessPhoneId;
    private String status;
    private Boolean integrationEnabled;
    private Boolean crmFlowEnabled;
    private LocalDateTime updatedAt;
}
