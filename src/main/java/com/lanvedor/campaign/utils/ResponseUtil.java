/*
 * Turns one incoming WhatsApp Business webhook payload into at most one ExtractData. getMessage
 * walks the entries, their changes and each change's messages, and returns on the first message it
 * reaches, so further messages, changes or entries in the same payload are never looked at. Text,
 * location and interactive messages are answered at once. Image, sticker, audio, video and
 * document messages first ask ApiWhatsAppService to download the media by id and use the returned
 * file's URL. Payloads that never reach a message give an empty Mono.
 */
package com.lanvedor.campaign.utils;

import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.ExtractData;
import com.lanvedor.campaign.data.UserResponse;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@Slf4j
@AllArgsConstructor
public class ResponseUtil {

    /**
     * Used only to resolve media ids into downloadable files in the media cases.
     */
    private final ApiWhatsAppService apiWhatsAppService;

    /**
     * The twelve-argument ExtractData calls below keep one argument order: sender, channel,
     * nickname, type, text, message id, replied-to id, file URL, file name, button id, button
     * title and business account id. Slots a case does not use get null.
     */
    public Mono<ExtractData> getMessage(UserResponse userResponse) {

        String object = userResponse.getObject();

        // Without an object field there is nothing to inspect, so the result is empty rather than
        // an error.
        if (object == null) {
            return Mono.empty();
        }

        // Any other object value skips every loop and falls through to the final empty Mono.
        if (object.equals("whatsapp_business_account")) {

            List<UserResponse.Entry> entry = userResponse.getEntry();

            // The business account id is taken once per entry and copied into every ExtractData
            // built from that entry. If the entry id is a null reference, String.valueOf turns it
            // into the text null.
            for (UserResponse.Entry value : entry) {

                // Obtains businessAccountId
                final String businessAccountId = String.valueOf(value.getId());

                List<UserResponse.Change> changes = value.getChanges();

                for (UserResponse.Change change : changes) {

                    UserResponse.Value valueChange = change.getValue();

                    String messageProduct = valueChange.getMessaging_product();

                    // A change for any other messaging product is skipped, and the loop moves on
                    // to the next change.
                    if (messageProduct.equals("whatsapp")) {

                        List<UserResponse.Message> messages = valueChange.getMessages();

                        List<UserResponse.Contact> contacts = valueChange.getContacts();

                        // A null messages list ends the whole method here with an empty Mono, even
                        // if a later change or entry holds messages. An empty but non-null list
                        // instead lets the loops carry on.
                        if (messages == null) {
                            return Mono.empty();
                        }

                        // The nickname is the profile name of the first contact only. It stays
                        // null when the change has no contacts list.
                        String nickname = contacts != null ? contacts.get(0).getProfile().getName() : null;

                        for (UserResponse.Message message : messages) {

                            // The channel is the product string, which can only be whatsapp at
                            // this point.
                            String canal = messageProduct;

                            String from = message.getFrom();

                            String type = message.getType();

                            String messageId = message.getId();

                            UserResponse.Context context = message.getContext();
                            // The replied-to id stays null unless the message carries a context.
                            String messageReplyId = context == null ? null : context.getId();

                            // The type is matched case-sensitively against the exact lowercase
                            // strings below.
                            switch (type) {
                                // If the type is text return a Mono with the Mensaje
                                case "text": {

                                    // The body goes into the text slot, and all file and button
                                    // slots stay null.
                                    String msg = message.getText().getBody();

                                    return Mono.just(new ExtractData(
                                            from,
                                            canal,
                                            nickname,
                                            type,
                                            msg,
                                            messageId,
                                            messageReplyId,
                                            null,
                                            null,
                                            null,
                                            null,
                                            businessAccountId));

                                }

                                case "image": {
                                    // If the download completes empty, map never runs and the
                                    // result of getMessage is empty too. A download error reaches
                                    // the caller unchanged.
                                    return apiWhatsAppService.downloadMediaFile(message.getImage().getId())
                                            .map(file -> new ExtractData(
                                                    from,
                                                    canal,
                                                    nickname,
                                                    type,
                                                    null,
                                                    messageId,
                                                    messageReplyId,
                                                    file.getUrl(),
                                                    null,
                                                    null,
                                                    null,
                                                    businessAccountId));
                                }

                                // Stickers follow the image path exactly and keep sticker as their
                                // type.
                                case "sticker": {

                                    return apiWhatsAppService.downloadMediaFile(message.getSticker().getId())
                                            .map(file -> new ExtractData(
                                                    from,
                                                    canal,
                                                    nickname,
                                                    type,
                                                    null,
                                                    messageId,
                                                    messageReplyId,
                                                    file.getUrl(),
                                                    null,
                                                    null,
                                                    null,
                                                    businessAccountId));

                                }

                                // Audio uses the same download-and-map shape, keyed by the audio
                                // object's media id.
                                case "audio": {

                                    return apiWhatsAppService.downloadMediaFile(message.getAudio().getId())
                                            .map(file -> new ExtractData(
                                                    from,
                                                    canal,
                                                    nickname,
                                                    type,
                                                    null,
                                                    messageId,
                                                    messageReplyId,
                                                    file.getUrl(),
                                                    null,
                                                    null,
                                                    null,
                                                    businessAccountId));
                                }

                                // Video works the same way; among these four media cases only the
                                // source of the media id differs.
                                case "video": {

                                    return apiWhatsAppService.downloadMediaFile(message.getVideo().getId())
                                            .map(file -> new ExtractData(
                                                    from,
                                                    canal,
                                                    nickname,
                                                    type,
                                                    null,
                                                    messageId,
                                                    messageReplyId,
                                                    file.getUrl(),
                                                    null,
                                                    null,
                                                    null,
                                                    businessAccountId));

                                }

                                case "document": {

                                    log.info("document {}", message.getDocument());

                                    // Only documents fill the file-name slot, the one right after
                                    // the URL.
                                    String fileName = message.getDocument().getFilename();

                                    // A document with no file name gets file.pdf as a default,
                                    // whatever its real media type.
                                    if (fileName == null) {
                                        fileName = "file.pdf";
                                    }

                                    // appending uuid to fileName
                                    final String fileNameCompletion = UUID.randomUUID().toString().concat(fileName);

                                    // The stored name is the random UUID with the original name
                                    // appended directly, with no separator, so report.pdf becomes
                                    // a 36-character UUID followed by report.pdf. The UUID is made
                                    // once, before the download is subscribed.
                                    return apiWhatsAppService.downloadMediaFile(message.getDocument().getId())
                                            .map(file -> new ExtractData(
                                                    from,
                                                    canal,
                                                    nickname,
                                                    type,
                                                    null,
                                                    messageId,
                                                    messageReplyId,
                                                    file.getUrl(),
                                                    fileNameCompletion,
                                                    null,
                                                    null,
                                                    businessAccountId));

                                }

                                case "location": {

                                    // Coordinates are read as strings and passed through without
                                    // parsing.
                                    String lon = message.getLocation().getLongitude();

                                    String lat = message.getLocation().getLatitude();

                                    // The location constructor fills latitude and longitude;
                                    // the message id and business account id are set after it.
                                    ExtractData location = new ExtractData(
                                            from,
                                            canal,
                                            nickname,
                                            type,
                                            lat,
                                            lon,
                                            messageReplyId);
                                    location.setMessageId(messageId);
                                    location.setBusinessAccountId(businessAccountId);
                                    return Mono.just(location);
                                }

                                case "interactive": {

                                    // Only button_reply is unpacked. Any other interactive type
                                    // still yields an ExtractData, but with an empty-string
                                    // message and a null button id and title.
                                    UserResponse.Interactive interactive = message.getInteractive();

                                    String msg = "";
                                    String buttonId = null;
                                    String buttonTitle = null;

                                    // For a button reply, the title serves both as the message
                                    // text and as the button title, and the reply's id becomes the
                                    // button id.
                                    if (interactive.getType().equals("button_reply")) {
                                        UserResponse.ButtonReply buttonReply = interactive.getButton_reply();
                                        msg = buttonReply.getTitle();
                                        buttonTitle = buttonReply.getTitle();
                                        buttonId = buttonReply.getId();
                                    }

                                    return Mono.just(new ExtractData(
                                            from,
                                            canal,
                                            nickname,
                                            type,
                                            msg,
                                            messageId,
                                            messageReplyId,
                                            null,
                                            null,
                                            buttonId,
                                            buttonTitle,
                                            businessAccountId));

                                }

                                // Unhandled types pass through with only the identity fields set
                                // and a null message, unlike interactive, whose fallback message
                                // is an empty string.
                                default:

                                    return Mono.just(new ExtractData(
                                            from,
                                            canal,
                                            nickname,
                                            type,
                                            null,
                                            messageId,
                                            messageReplyId,
                                            null,
                                            null,
                                            null,
                                            null,
                                            businessAccountId));

                            }

                        }

                    }

                }

            }

        }

        // Reached when the object did not match, or when the loops ran out without meeting a
        // whatsapp change that had a non-empty messages list.
        return Mono.empty();

    }


}
