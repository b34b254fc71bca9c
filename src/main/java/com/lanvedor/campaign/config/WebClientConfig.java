/*
 * Builds the outbound WebClient beans on Reactor Netty, each with its own connect and response
 * timeouts, Jackson codecs limited to UTF-8 JSON, and an in-memory buffer cap. Two static pools
 * are shared: the 50-connection pool serves both the Meta client and the plain WhatsApp client,
 * and the 30-connection pool serves both webhook clients. The plain clients strip load-balancer
 * filters from their builders. loadBalancedWebhookWebClient is instead built from the
 * @LoadBalanced builder bean and keeps that filter, so its host names go through Spring Cloud load
 * balancing.
 */
package com.lanvedor.campaign.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.resolver.DefaultAddressResolverGroup;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.tcp.SslProvider;

@Configuration
public class WebClientConfig {

    /**
     * There is no default value, so startup fails if the whatsapp.api.meta.url property cannot be
     * resolved.
     */
    @Value("${whatsapp.api.meta.url}")
    private String metaApiUrl;

    // 1. El Connection Provider para llamadas generales.
    // Tiene un pool de 50 conexiones. 20s de vida ociosa.
    private static final ConnectionProvider CONNECTION_PROVIDER = ConnectionProvider.builder("custom-connection-pool")
            .maxConnections(50)
            .pendingAcquireTimeout(Duration.ofSeconds(30))
            .maxIdleTime(Duration.ofSeconds(20))           // Libera sockets inactivos
            .maxLifeTime(Duration.ofSeconds(120))          // Rota conexiones viejas
            .evictInBackground(Duration.ofSeconds(6))      // Limpieza cada 6s
            .metrics(true)
            .build();

    // 2. Webhook Connection Provider (aislado para no comer sockets de Meta)
    private static final ConnectionProvider WEBHOOK_CONNECTION_PROVIDER = ConnectionProvider.builder("webhook-connection-pool")
            .maxConnections(30)
            .pendingAcquireTimeout(Duration.ofSeconds(10))
            .maxIdleTime(Duration.ofSeconds(15))
            .maxLifeTime(Duration.ofSeconds(60))
            .evictInBackground(Duration.ofSeconds(6))
            .build();

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes. A body larger than this fails to decode instead of
     * being held in memory.
     */
    private static final int MAX_IN_MEMORY_SIZE = 50 * 1024 * 1024;

    /**
     * This is the only client here with an explicit TLS setup and a 30-second handshake limit. It
     * shares CONNECTION_PROVIDER with whatsappWebClient, so both compete for the same 50
     * connections.
     */
    @Bean
    public WebClient metaWebClient() throws SSLException {
        // Configuramos SSL
        SslProvider sslProvider = SslProvider.builder()
                .sslContext(SslContextBuilder.forClient().build())
                .handshakeTimeout(Duration.ofSeconds(30))
                .build();

        // DefaultAddressResolverGroup resolves hosts through the JVM's blocking resolver, not
        // Netty's asynchronous DNS resolver.
        ReactorClientHttpConnector connector = new ReactorClientHttpConnector(
                HttpClient.create(CONNECTION_PROVIDER)
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
                        // Keep-alive TCP: el S.O. verifica periódicamente si la conexión sigue viva.
                        .option(ChannelOption.SO_KEEPALIVE, true)
                        // Tiempo máximo esperando respuesta: si Meta no responde en 30s, cortamos.
                        .responseTimeout(Duration.ofSeconds(30))
                        .secure(sslProvider)
                        .resolver(DefaultAddressResolverGroup.INSTANCE)
        );

        // Every request is labelled as JSON unless a caller overrides the Content-Type header.
        WebClient.Builder metaBuilder = WebClient.builder()
                .clientConnector(connector)
                .baseUrl(metaApiUrl)
                .defaultHeader("Content-Type", MediaType.APPLICATION_JSON_VALUE)
                .filters(removeLoadBalancerFilters());

        configureUtf8Codecs(metaBuilder, MAX_IN_MEMORY_SIZE);
        return metaBuilder.build();
    }

    /**
     * No base URL is set, so each call on this client must give an absolute URI. It gets a
     * 10-second response limit, a third of the Meta client's.
     */
    @Bean
    public WebClient whatsappWebClient() {
        return createWebClient(null);

    }

    /**
     * The method is private and its only caller passes null. A non-null baseUrl would be applied
     * after the codecs, and the builder accepts either order.
     */
    private WebClient createWebClient(String baseUrl) {
        ReactorClientHttpConnector connector = new ReactorClientHttpConnector(
                HttpClient.create(CONNECTION_PROVIDER)
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
                        .option(ChannelOption.SO_KEEPALIVE, true)
                        .responseTimeout(Duration.ofSeconds(10))
                        .resolver(DefaultAddressResolverGroup.INSTANCE)
        );

        WebClient.Builder builder = WebClient.builder()
                .clientConnector(connector)
                .defaultHeader("Content-Type", MediaType.APPLICATION_JSON_VALUE)
                .filters(removeLoadBalancerFilters());

        configureUtf8Codecs(builder, MAX_IN_MEMORY_SIZE);

        if (baseUrl != null) builder.baseUrl(baseUrl);
        return builder.build();
    }

    /**
     * WebClient dedicado para WEBHOOKS (AISLADO)
     * Usa su propio ConnectionProvider para no competir con las llamadas a Meta.
     */
    @Bean("webhookWebClient")
    public WebClient webhookWebClient() {
        // Configuración específica para Webhooks: timeouts cortos y pool reducido
        ReactorClientHttpConnector connector = new ReactorClientHttpConnector(
                HttpClient.create(WEBHOOK_CONNECTION_PROVIDER) // Pool dedicado
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5_000) // Timeout más agresivo (5s)
                        .option(ChannelOption.SO_KEEPALIVE, true)
                        .responseTimeout(Duration.ofSeconds(10))             // Data timeout (10s)
                        .resolver(DefaultAddressResolverGroup.INSTANCE)
        );

        // This builder starts from a fresh WebClient.builder() with load-balancer filters removed,
        // so webhook URLs are called on their literal hosts.
        WebClient.Builder builder = WebClient.builder()
                .clientConnector(connector)
                .defaultHeader("Content-Type", MediaType.APPLICATION_JSON_VALUE)
                .filters(removeLoadBalancerFilters());

        // 1024 * 1024 = 1,048,576 bytes, a fiftieth of the general limit. A webhook response above
        // this size fails to decode.
        configureUtf8Codecs(builder, 1024 * 1024); // 1MB Buffer

        return builder.build();
    }

    /**
     * WebClient EXCLUSIVO para webhooks que DEBE pasar por load balancing
     */
    @Bean("loadBalancedWebhookWebClient")
    public WebClient loadBalancedWebhookWebClient(
            WebClient.Builder loadBalancedWebClientBuilder) {

        // Reutilizamos la misma configuración de conector
        ReactorClientHttpConnector connector = new ReactorClientHttpConnector(
                HttpClient.create(WEBHOOK_CONNECTION_PROVIDER)
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5_000)
                        .option(ChannelOption.SO_KEEPALIVE, true)
                        .responseTimeout(Duration.ofSeconds(10))
                        .resolver(DefaultAddressResolverGroup.INSTANCE)
        );

        // The injected builder is the @LoadBalanced bean below, and removeLoadBalancerFilters is
        // not applied, so the load-balancing filter Spring Cloud attaches stays in place.
        WebClient.Builder builder = loadBalancedWebClientBuilder
                .clientConnector(connector)
                .defaultHeader("Content-Type", MediaType.APPLICATION_JSON_VALUE);

        configureUtf8Codecs(builder, 1024 * 1024); // 1MB Buffer

        return builder.build();
    }

    /**
     * WebClient.Builder con load balancing habilitado
     */
    @Bean
    @LoadBalanced
    public WebClient.Builder loadBalancedWebClientBuilder() {
        // The method returns a plain builder; the @LoadBalanced qualifier is what lets Spring
        // Cloud attach its load-balancing filter to it.
        return WebClient.builder();
    }

    // ---- Helpers ----

    private Consumer<List<ExchangeFilterFunction>> removeLoadBalancerFilters() {
        // Matching is by class name. Any filter whose fully qualified name contains LoadBalancer
        // is removed, whatever package it comes from.
        return filters -> filters.removeIf(filter ->
                filter.getClass().getName().contains("LoadBalancer")
        );
    }

    /**
     * Each call creates a new default ObjectMapper, so modules and settings on the Spring-managed
     * mapper do not apply to these clients.
     */
    private void configureUtf8Codecs(WebClient.Builder builder, int maxInMemorySize) {
        ObjectMapper mapper = new ObjectMapper();
        MediaType jsonUtf8 = new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8);
        MediaType jsonWildUtf8 = new MediaType("application", "*+json", StandardCharsets.UTF_8);

        builder.codecs(configurer -> {
            // The cap covers all default codecs, not only JSON, and limits how much of any body is
            // aggregated in memory.
            configurer.defaultCodecs().maxInMemorySize(maxInMemorySize);
            configurer.defaultCodecs().jackson2JsonDecoder(
                    new Jackson2JsonDecoder(mapper, jsonUtf8, jsonWildUtf8));
            configurer.defaultCodecs().jackson2JsonEncoder(
                    new Jackson2JsonEncoder(mapper, jsonUtf8, jsonWildUtf8));
        });
    }
}
