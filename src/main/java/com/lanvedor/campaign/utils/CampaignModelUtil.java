/*
 * Turns template-send outcomes into records: a campaign header for a batch, detail rows for
 * accepted or failed sends, and a failed-send campaign document. Failed records get a random UUID
 * as message id. Accepted detail rows store the id passed in by the caller, such as one read from
 * the raw response by extractMessageId. One static ObjectMapper is shared by every call to that
 * parser.
 */
package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.data.WhatsAppApiResponse;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.entity.TCampaign;
import com.lanvedor.campaign.entity.TCampaignDetail;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CampaignModelUtil {

    private static final Logger log = LoggerFactory.getLogger(CampaignModelUtil.class);

    private static final ObjectMapper mapper = new ObjectMapper();


    /**
     * Detail row for a failed send: delivered is false, status is StatusUtil.ST_ERROR, and the
     * creation time is the local clock at the moment of the call.
     */
    public static TCampaignDetail buildFailedCampaignModelDetail(
            String conversationId,
            String messageTemplate,
            String messageError, Long campaignHeaderId) {
        TCampaignDetail campaignDetail = new TCampaignDetail();
        campaignDetail.setConversationId(conversationId);
        campaignDetail.setMessageTemplate(messageTemplate);
        campaignDetail.setDelivered(false);
        campaignDetail.setMessageId(UUID.randomUUID().toString());
        campaignDetail.setMessageError(messageError);
        campaignDetail.setMessageStatus(StatusUtil.ST_ERROR);
        campaignDetail.setCampaignId(campaignHeaderId);
        campaignDetail.setCreatedAt(LocalDateTime.now());
        return campaignDetail;
    }

    /**
     * Builds the campaign record of a template send that failed; like the detail row above, the
     * message id is a random UUID and the status is StatusUtil.ST_ERROR.
     */
    public static CampaignModel buildFailedCampaignModel(
            String conversationId,
            WhatsAppTemplateRequest request,
            String canal,
            String messageError,
            String userName,
            String campaignHeaderId) {
        CampaignModel campaign = new CampaignModel();
        campaign.setConversationId(conversationId);
        campaign.setMessageTemplate(request.getTemplate());
        campaign.setCategoria(request.getCategoria());
        campaign.setCanal(canal);
        campaign.setSend(false);
        campaign.setCampaignHeaderId(campaignHeaderId);
        campaign.setUserName(userName);
        campaign.setMessageId(UUID.randomUUID().toString());
        campaign.setMessageError(messageError);
        campaign.setMessageStatus(StatusUtil.ST_ERROR);
        return campaign;
    }

    /**
     * Same as the failed row, except that the message id comes from the caller and the status is
     * StatusUtil.ST_ACCEPTED; delivered still starts as false.
     */
    public static TCampaignDetail buildAceptedCampaignModelDetail(
            String conversationId,
            String messageTemplate,
            Long campaignHeaderId,
            String messageMetaId) {
        TCampaignDetail campaignDetail = new TCampaignDetail();
        campaignDetail.setConversationId(conversationId);
        campaignDetail.setMessageTemplate(messageTemplate);
        campaignDetail.setDelivered(false);
        campaignDetail.setMessageId(messageMetaId);
        campaignDetail.setMessageStatus(StatusUtil.ST_ACCEPTED);
        campaignDetail.setCampaignId(campaignHeaderId);
        campaignDetail.setCreatedAt(LocalDateTime.now());
        return campaignDetail;
    }

    /**
     * Template, category and channel come from the first request only, so they describe the whole
     * batch; an empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public static TCampaign buildCampaignHeader(List<WhatsAppTemplateRequest> listRequest, String userName){
        var firstRequest = listRequest.get(0);
        TCampaign campaign = new TCampaign();
        campaign.setTemplateName(firstRequest.getTemplateName());
        campaign.setCategoryName(firstRequest.getCategoria());
        campaign.setUserName(userName);
        campaign.setBatchSize(listRequest.size());
        campaign.setChannelName(firstRequest.getCanal());
        // The same channel value fills both the channel name and the channel code.
        campaign.setChannelCode(firstRequest.getCanal());
        // The phone id is fixed at 1 for every header built here.
        campaign.setPhoneId(1L);
        return campaign;
    }


    /**
     * Parses the response JSON and returns the id of the first entry in messages. Bad JSON, a
     * missing messages field or an empty list is logged and yields null, so callers must handle
     * null.
     */
    public static String extractMessageId(String response) {
        try {
            WhatsAppApiResponse apiResponse = mapper.readValue(response, WhatsAppApiResponse.class);
            return apiResponse.getMessages().get(0).getId();
        } catch (Exception ex) {
            log.error("Error parsing WhatsApp response", ex);
            return null;
        }
    }
}
