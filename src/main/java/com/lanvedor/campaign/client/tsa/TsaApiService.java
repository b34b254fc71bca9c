/*
 * Contract for two reactive calls: sending a request message under a callback id, and closing a
 * conversation by its identifier.
 */
package com.lanvedor.campaign.client.tsa;

import com.lanvedor.campaign.client.tsa.models.ResponseMessageEvent;
import com.lanvedor.campaign.data.tsa.RequestMessageModel;

import reactor.core.publisher.Mono;

public interface TsaApiService {

    Mono<ResponseMessageEvent> sendMesssageToAsesor(RequestMessageModel data, String callbackId);

    Mono<String> closeConvesation(String identifier);
}
