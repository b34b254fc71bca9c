/*
 * Expands one campaign request into one WhatsApp template request per recipient. Each entry of the
 * request's list gets its own deep copy of the shared template. The copy's body parameters are
 * replaced by that entry's values, and its number is set. Copying first keeps the recipients from
 * sharing the same body object and overwriting each other's parameters.
 */
package com.lanvedor.campaign.utils;

import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TemplateBatchBuilder {

    public static List<WhatsAppTemplateRequest> buildFromCampaignRequest(CampaignDataRequest request) {
        return request.getListCamping().stream().map(itemData -> {
            WhatsAppTemplateRequest copy = TemplateCloneUtil.deepCopyTemplate(request.getTemplate());
            System.out.println(itemData.getParams().size());
            List<String> values = itemData.getParams();
            List<String> names = itemData.getParamsName();


            // Si no hay nombre para la posición del parámetro, se usa null
            List<WhatsAppTemplateRequest.BodyParameter> parameters = IntStream.range(0, values.size())
                    .mapToObj(i -> {
                        String value = values.get(i);
                        // A missing or shorter names list gives null names, e.g. values [a, b, c]
                        // with names [x] give names x, null, null; extra names are ignored.
                        String name = (names != null && names.size() > i) ? names.get(i) : null;
                        return new WhatsAppTemplateRequest.BodyParameter("text", name, value);
                    })
                    .collect(Collectors.toList());

            // If the template has no body, the values are dropped and only the number is set.
            if (copy.getBody() != null) {
                System.out.println(parameters);
                copy.getBody().setParameters(parameters);
            }

            copy.setNumber(itemData.getNumber());
            return copy;
        }).toList();
    }


}
