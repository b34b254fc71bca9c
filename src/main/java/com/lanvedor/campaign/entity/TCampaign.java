/*
 * Maps t_campaign a second time, with fields that Campaign lacks, such as templateName,
 * categoryName, batchSize, and the channel name and code. It has no builder.
 */
package com.lanvedor.campaign.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@NoArgsConstructor
@Table("t_campaign")
public class TCampaign {

    @Id
    private Long id;

    private String templateName;

    private String categoryName;

    private String userName;

    private Integer batchSize;

    private String channelName;

    private String channelCode;

    private Long phoneId;
}
