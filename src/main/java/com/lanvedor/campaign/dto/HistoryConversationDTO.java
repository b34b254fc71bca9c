/*
 * Lombok-generated holder pairing one conversation request with its list of item requests, with a
 * builder, accessors and both constructors.
 */
package com.lanvedor.campaign.dto;

import com.lanvedor.campaign.data.HistoryConversationItemReq;
import com.lanvedor.campaign.data.HistoryConversationReq;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class HistoryConversationDTO {
    HistoryConversationReq conversation;
    List<HistoryConversationItemReq> items;

}
