/*
 * Turns a TemplateCatalog row into a response DTO by summarising its stored JSON components as
 * header, body and button descriptions. toResponseDto does the synchronous parsing. toDto wraps
 * that parsing in a reactive lookup of the catalog's assets and attaches them as files. The
 * injected asset repository is the only state and is used only by toDto.
 */
package com.lanvedor.campaign.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.repository.CampaignAssetRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
@AllArgsConstructor
public class TemplateCatalogMapper {

    private final CampaignAssetRepository campaignAssetRepository;

    /**
     * entity.getId() is read at call time, but the asset query runs only when the returned Mono is
     * subscribed. collectList emits an empty list when no asset matches, so a DTO is still
     * produced, with files set to null.
     */
    public Mono<TemplateCatalogResponseDto> toDto(TemplateCatalog entity) {
        return campaignAssetRepository.findByTemplateCatalogId(entity.getId())
                .map(asset -> TemplateCatalogResponseDto.FileInfo.builder()
                        .id(asset.getId())
                        .fileUrl(asset.getFileUrl())
                        .fileName(asset.getFileName())
                        .fileType(asset.getFileType())
                        .assetKey(asset.getAssetKey())
                        .assetValue(asset.getAssetValue())
                        .build())
                .collectList()
                .map(files -> {
                    TemplateCatalogResponseDto dto = toResponseDto(entity);
                    dto.setFiles(files.isEmpty() ? null : files);
                    return dto;
                });
    }

    public TemplateCatalogResponseDto toResponseDto(TemplateCatalog entity) {
        // These defaults stand when the components lack a matching section: header type NONE
        // without a variable, a body with zero variables, and no buttons.
        TemplateCatalogResponseDto.HeaderInfo header = TemplateCatalogResponseDto.HeaderInfo.builder()
                .type("NONE").hasVariable(false).build();
        TemplateCatalogResponseDto.BodyInfo body = TemplateCatalogResponseDto.BodyInfo.builder()
                .variablesCount(0).build();
        List<TemplateCatalogResponseDto.ButtonInfo> buttons = new ArrayList<>();

        if (entity.getComponents() != null && entity.getComponents().isArray()) {
            for (JsonNode component : entity.getComponents()) {
                String type = component.path("type").asText("").toUpperCase();
                // Types are compared after uppercasing, so "body" matches BODY. A missing type or
                // any type other than HEADER, BODY or BUTTONS has no effect. A repeated HEADER or
                // BODY replaces the earlier one, whereas buttons from several BUTTONS components
                // accumulate.
                switch (type) {
                    case "HEADER":
                        String format = component.path("format").asText("TEXT").toUpperCase();
                        // A header counts as having a variable only when example.header_text
                        // exists; a missing format is reported as TEXT.
                        boolean hasVar = component.has("example") && component.path("example").has("header_text");
                        header = TemplateCatalogResponseDto.HeaderInfo.builder()
                                .type(format).hasVariable(hasVar).build();
                        break;
                    case "BODY":
                        String text = component.path("text").asText("");
                        int count = countVariables(text);
                        body = TemplateCatalogResponseDto.BodyInfo.builder()
                                .variablesCount(count).build();
                        break;
                    case "BUTTONS":
                        JsonNode btns = component.path("buttons");
                        if (btns.isArray()) {
                            for (JsonNode btn : btns) {
                                String btnType = btn.path("type").asText("").toUpperCase();
                                // A button counts as variable if it has any example key or a url
                                // containing "{{". A missing text becomes null rather than an
                                // empty string.
                                boolean btnHasVar = btn.has("example") || btn.path("url").asText("").contains("{{");
                                buttons.add(TemplateCatalogResponseDto.ButtonInfo.builder()
                                        .type(btnType)
                                        .text(btn.path("text").asText(null))
                                        .hasVariable(btnHasVar)
                                        .build());
                            }
                        }
                        break;
                }
            }
        }

        // An empty button list is returned as null, and the raw components node is passed through
        // alongside the derived summaries.
        return TemplateCatalogResponseDto.builder()
                .id(entity.getId())
                .metaId(entity.getMetaId())
                .name(entity.getName())
                .category(entity.getCategory())
                .language(entity.getLanguage())
                .status(entity.getStatus())
                .qualityScore(entity.getQualityScore())
                .requiresResponseDefault(entity.getRequiresResponseDefault())
                .storeResponseDefault(entity.getStoreResponseDefault())
                .responseConditionDefault(entity.getResponseConditionDefault())
                .headerLocationLat(entity.getHeaderLocationLat())
                .headerLocationLon(entity.getHeaderLocationLon())
                .headerLocationName(entity.getHeaderLocationName())
                .headerLocationAddress(entity.getHeaderLocationAddress())
                .header(header)
                .body(body)
                .buttons(buttons.isEmpty() ? null : buttons)
                .components(entity.getComponents())
                .lastSyncAt(entity.getLastSyncAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Counts occurrences, not distinct placeholders: "Hi {{1}}, order {{2}} for {{1}}" gives 3.
     * Named or spaced forms such as {{name}} or {{ 1 }} are not matched. Null or blank text
     * returns 0 without running the regex.
     */
    private int countVariables(String text) {
        if (text == null || text.isBlank()) return 0;
        Matcher m = Pattern.compile("\\{\\{\\d+\\}\\}").matcher(text);
        int count = 0;
        while (m.find()) count++;
        return count;
    }
}
