/*
 * Flattens the delivery statuses in a WhatsApp webhook payload into a list, with one ExtractData
 * per status across every entry and change.
 */
package com.lanvedor.campaign.utils;

import com.lanvedor.campaign.data.ExtractData;
import com.lanvedor.campaign.data.UserResponse;
import com.lanvedor.campaign.data.whatsapp.StatusMessages;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ResponseUtilStated {


    /**
     * Every status is collected, not just the first, and neither the object nor the messaging
     * product is checked. A null payload or a null entry list gives an empty list, never null.
     */
    public List<ExtractData> getStatuses(UserResponse userResponse) {
        List<ExtractData> statusData = new ArrayList<>();

        if (userResponse == null || userResponse.getEntry() == null) {
            return statusData;
        }

        for(UserResponse.Entry entry : userResponse.getEntry()) {

            final String businessAccountId = String.valueOf(entry.getId());

            for(UserResponse.Change change : entry.getChanges()) {

                UserResponse.Value valueChange = change.getValue();

                // Changes without a statuses list are skipped.
                if(valueChange.getStatuses() != null ) {

                    for(StatusMessages status : valueChange.getStatuses()) {
                        String messageId = status.getId();
                        String statusType = status.getStatus();
                        String recipient = status.getRecipientId();
                        String timestamp = status.getTimestamp();

                        log.info("📊 Estado recibido - ID: {}, estado: {}, para: {}, en: {}",
                                messageId, statusType, recipient, timestamp);

                        // The recipient becomes the conversation id and the status value becomes
                        // the message. The type is fixed to status, the channel to whatsapp, and
                        // the nick is left null.
                        ExtractData data= new ExtractData();
                        data.setIdConversation(recipient);
                        data.setCanal("whatsapp");
                        data.setType("status");
                        data.setMessage(statusType);
                        data.setMessageId(messageId);
                        data.setNick(null);
                        data.setBusinessAccountId(businessAccountId);


                        statusData.add(data);

                    }
                }
            }
        }
        return statusData;

    }

}
