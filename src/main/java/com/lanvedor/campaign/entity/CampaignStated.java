/*
 * Maps one row of table c_stated, a state record linked to a campaign detail, with Lombok
 * generating accessors, constructors and a builder.
 */
package com.lanvedor.campaign.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table("c_stated")
public class CampaignStated {

	@Id
	private Long id;

	@Column(value = "state_type")
	private String stateType;

	private String wamid;

	/**
	 * Kept as a String rather than a date type, so no date parsing happens in this entity.
	 */
	@Column(value = "created_at")
	private String createdAt;

	/**
	 * The property is named campaignId but binds to column campaign_detail_id.
	 */
	@Column(value = "campaign_detail_id")
	private Long campaignId;

}
