package com.lanvedor.campaign.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A client of one business phone (table t_client). The older history code reads and writes the
 * same row through userName, numberphone and stateActive, which stand for fullName, primaryPhone
 * and status; they are not columns of their own.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table("t_client")
public class Client {

	@Id
	private Integer id;

	private Long businessPhoneId;

	private String identification;

	private String fullName;

	private String primaryPhone;

	private String status;

	private Boolean isBlocked;

	private Long messagesSent;

	private Long messagesDelivered;

	private Long messagesRead;

	private Long messagesFailed;

	private Integer responseCount;

	private LocalDateTime lastResponseAt;

	private BigDecimal deliverySuccessRate;

	private LocalDateTime createdAt;

	private LocalDateTime updatedAt;

	@Transient
	public String getUserName() {
		return fullName;
	}

	public void setUserName(String userName) {
		this.fullName = userName;
	}

	@Transient
	public String getNumberphone() {
		return primaryPhone;
	}

	public void setNumberphone(String numberphone) {
		this.primaryPhone = numberphone;
	}

	@Transient
	public Boolean getStateActive() {
		return status == null ? null : "ACTIVE".equals(status);
	}

	public void setStateActive(Boolean stateActive) {
		this.status = Boolean.TRUE.equals(stateActive) ? "ACTIVE" : "INACTIVE";
	}

}
