/*
 * Maps t_channel: a channel name and value, optionally tied to a business phone. Built instances
 * start ACTIVE, with integration and CRM flow turned off unless they are set.
 */
package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_channel")
public class Channel {

    @Id
    private Long id;
    private String channel;
    private String value;
    private Long businessPhoneId;
    @Builder.Default
    private String status = "ACTIVE";
    @Builder.Default
    private Boolean integrationEnabled = false;
    @Builder.Default
    private Boolean crmFlowEnabled = false;
    private LocalDateTime updatedAt;
}
