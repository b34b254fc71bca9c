/*
 * Minimal channel view of id, channel and value, with no builder.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChannelsDTO {
    private Long id;
    private String channel;
    private String value;
}
