/*
 * Turns a PostgreSQL R2DBC Json column value into a Jackson JsonNode when Spring Data reads a row,
 * using one ObjectMapper built in the constructor. If parsing fails, the converter logs the text
 * length and returns a NullNode instead of throwing.
 */
package com.lanvedor.campaign.converter;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import io.r2dbc.postgresql.codec.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.stereotype.Component;

@Component
@ReadingConverter
public class JsonToJsonNodeConverter implements Converter<Json, JsonNode> {

    private static final Logger log = LoggerFactory.getLogger(JsonToJsonNodeConverter.class);
    private final ObjectMapper objectMapper;

    public JsonToJsonNodeConverter() {
        this.objectMapper = new ObjectMapper();
        // Lifts Jackson's limit on the length of a single string value, so a very long text field
        // inside the column still parses.
        this.objectMapper.getFactory().setStreamReadConstraints(
            StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build());
    }

    @Override
    public JsonNode convert(Json source) {
        try {
            return objectMapper.readTree(source.asString());
        } catch (Exception e) {
            log.warn("[JSON-CONVERTER] Could not parse JSON column (length={}): {}",
                source.asString().length(), e.getMessage());
            // Gives the field a JSON null node rather than Java null, so readers can call isNull()
            // without a null check.
            return NullNode.getInstance();
        }
    }
}
