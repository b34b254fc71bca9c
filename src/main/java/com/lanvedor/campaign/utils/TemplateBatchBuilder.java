/*
 * Expands one campaign request into a WhatsApp template request for each listed recipient. Each
 * item gets its own deep copy of the shared template, filled with that item's body parameters, URL
 * button path and phone number. The result keeps the item order and is unmodifiable.
 */
package com.lanvedor.campaign.utils;

import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TemplateBatchBuilder {

    public static List<WhatsAppTemplateRequest> buildFromCampaignRequest(CampaignDataRequest request) {
        return request.getListCamping()
                .stream()
                .map(itemData -> {
                    // Copying per item keeps one recipient's parameters from overwriting
                    // another's, since the template object is shared by all items.
                    WhatsAppTemplateRequest copy = TemplateCloneUtil.deepCopyTemplate(request.getTemplate());

                    List<String> values = itemData.getParams() != null ? itemData.getParams() : List.of();
                    List<String> names = itemData.getParamsName();

                    // Reemplazo de parámetros del body
                    List<WhatsAppTemplateRequest.BodyParameter> parameters = IntStream.range(0, values.size())
                            .mapToObj(i -> {
                                String value = values.get(i);
                                // The parameter count follows the values, and missing or short
                                // names leave the name null. For example, values [a, b] with names
                                // [x] give (x, a) and (null, b).
                                String name = (names != null && names.size() > i) ? names.get(i) : null;
                                return new WhatsAppTemplateRequest.BodyParameter("text", name, value);
                            })
                            .collect(Collectors.toList());

                    if (copy.getBody() != null) {
                        copy.getBody().setParameters(parameters);
                    }

                    // Reemplazo de botones si existen
                    if (copy.getButtons() != null && !copy.getButtons().isEmpty() && itemData.getPath() != null) {
                        for (WhatsAppTemplateRequest.Button button : copy.getButtons()) {
                            if ("URL".equalsIgnoreCase(button.getType()) || "url".equalsIgnoreCase(button.getSub_type())) {
                                WhatsAppTemplateRequest.ButtonParameter buttonParam = new WhatsAppTemplateRequest.ButtonParameter(
                                        "text", itemData.getPath()
                                );
                                List<WhatsAppTemplateRequest.ButtonParameter> buttonParams = new ArrayList<>();
                                buttonParams.add(buttonParam);
                                button.setParameters(buttonParams);
                            }
                        }
                    }

                    copy.setNumber(itemData.getNumber());
                    return copy;
                })
                .toList();
    }
}
