/*
 * Adds Postgres JSON conversions to Spring Data R2DBC, so entity fields typed JsonNode map to JSON
 * columns. The reading converter is injected as a bean, while the writing converter is created
 * here. Both are registered together in one conversions bean.
 */
package com.lanvedor.campaign.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.converter.JsonToJsonNodeConverter;

import io.r2dbc.postgresql.codec.Json;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.PostgresDialect;

/**
 * Registers the JSON column converters: JSONB columns read as JsonNode and JsonNode fields are
 * written back as JSONB.
 */
@Configuration
public class R2dbcConfig {

    /**
     * Building with PostgresDialect keeps the dialect's built-in store conversions and adds these
     * two on top.
     */
    @Bean
    public R2dbcCustomConversions r2dbcCustomConversions(JsonToJsonNodeConverter jsonToJsonNodeConverter) {
        return R2dbcCustomConversions.of(PostgresDialect.INSTANCE,
                List.of(jsonToJsonNodeConverter, new JsonNodeToJsonConverter()));
    }

    /**
     * Marked as a writing converter, so Spring Data only applies it when sending values to the
     * database and never when reading.
     */
    @WritingConverter
    static class JsonNodeToJsonConverter implements Converter<JsonNode, Json> {

        @Override
        public Json convert(JsonNode source) {
            // JsonNode.toString produces compact JSON text, which Json.of wraps for the Postgres
            // driver.
            return Json.of(source.toString());
        }
    }
}
