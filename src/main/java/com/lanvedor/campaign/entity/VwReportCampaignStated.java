/*
 * Maps rows of view vw_campaign_report_stated into one flat record that joins campaign, template,
 * category, client, phone and state data, with Lombok supplying accessors, constructors and a
 * builder.
 */
package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Read-only row of the campaign state report view.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(value = "vw_campaign_report_stated")
public class VwReportCampaignStated {

	/**
	 * Spring Data uses campaign_id as the identifier of each row of this view.
	 */
	@Id
	@Column(value = "campaign_id")
	private Long campaignId;
	// message
	@Column(value = "template_name")
	private String templateName;
	@Column(value = "category_name")
	private String categoryName;
	// Client
	@Column(value = "user_name")
	private String userName;
	@Column(value = "campaign_created_at")
	private LocalDateTime campaignCreatedAt;

	// phone
	@Column(value = "phone_id")
	private Long phoneId;

	// stated
	@Column(value = "state_type")
	private String stateType;
	/**
	 * The state time is read as a LocalDateTime here, while CampaignStated holds its created_at as
	 * a String.
	 */
	@Column(value = "state_created_at")
	private LocalDateTime stateCreatedAt;

}
