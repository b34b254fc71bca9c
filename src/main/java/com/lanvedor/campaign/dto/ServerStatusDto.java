package com.lanvedor.campaign.dto;

import lombok.Data;

/**
 * State of this instance's business phone, sent when the service starts or stops.
 */
@Data
public class ServerStatusDto {
    private Long id;
    private String name;
    private String phoneNumber;
    private String phoneId;
    private String verifiedName;
    private String wabaId;
    private String status;
    /**
     * Boxed Boolean: null means the online state was not set, which is different from false.
     */
    private Boolean online;
    private String basePath;
}
