package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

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
@Table("client")
public class Client {

	@Id
	private Long id;

	@Column(value = "user_name")
	private String userName;

	/**
	 * The field is spelled numberphone, and it is bound to the number_phone column.
	 */
	@Column(value = "number_phone")
	private String numberphone;

	@Column(value = "state_active")
	private Boolean stateActive;

	@Column(value = "created_at")
	private LocalDateTime createdAt;

	/**
	 * Maps to the t_business_phone_id column. It holds the business phone's id as a plain Long,
	 * not a nested entity.
	 */
	@Column(value = "t_business_phone_id")
	private Long businessPhoneId;

}
