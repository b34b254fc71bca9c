/*
 * Builds the HTTP clients for outbound calls. metaWebClient and whatsappWebClient share one static
 * connection pool, so its limits apply to both together. Each client adds its own timeouts, a 50
 * MiB buffer limit and a JSON Content-Type default, and drops any filter whose class name contains
 * LoadBalancer. loadBalancedWebClientBuilder returns a separate builder that is marked for
 * load-balanced service calls.
 */
package com.lanvedor.campaign.config;

import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.resolver.DefaultAddressResolverGroup;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.tcp.SslProvider;

/**
 * The shared pool holds at most 500 connections. A request that waits longer than 60s for a
 * connection fails, idle connections close after 12s, every connection is retired after 60s, and a
 * background sweep runs every 6s.
 */
@Configuration
public class WebClientConfig {

    /**
     * Filled at startup from whatsapp.api.meta.url. There is no default, so an unresolved property
     * stops the context from starting.
     */
    @Value("${whatsapp.api.meta.url}")
    private String metaApiUrl;

    // ✅ ConnectionProvider compartido
    private static final ConnectionProvider CONNECTION_PROVIDER = ConnectionProvider.builder("custom-connection-pool")
            .maxConnections(500)
            .pendingAcquireTimeout(Duration.ofSeconds(60))
            .maxIdleTime(Duration.ofSeconds(12))
            .maxLifeTime(Duration.ofSeconds(60))
            .evictInBackground(Duration.ofSeconds(6))
            .metrics(true)
            .build();

    /**
     * ✅ WebClient para Meta API SIN LoadBalancer
     */
    @Bean
    public WebClient metaWebClient() throws SSLException {

        // No custom trust material is set, and the TLS handshake has its own 30s limit apart from
        // the 10000 ms connect timeout.
        SslProvider sslProvider = SslProvider.builder()
                .sslContext(SslContextBuilder.forClient().build())
                .handshakeTimeout(Duration.ofSeconds(30))
                .build();

        // Timeouts stack in order: 10s to open TCP, 30s for the handshake, then 30s for each
        // response. DefaultAddressResolverGroup makes host lookup use the JVM resolver.
        ReactorClientHttpConnector connector = new ReactorClientHttpConnector(
                HttpClient.create(CONNECTION_PROVIDER)
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                        .option(ChannelOption.SO_KEEPALIVE, true)
                        .responseTimeout(Duration.ofSeconds(30))
                        .secure(sslProvider)
                        .resolver(DefaultAddressResolverGroup.INSTANCE)
        );

        // The 50 * 1024 * 1024 limit equals 52,428,800 bytes; a buffered body larger than that
        // fails to decode.
        return WebClient.builder()
                .clientConnector(connector)
                .baseUrl(metaApiUrl)
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(50 * 1024 * 1024))
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .filters(removeLoadBalancerFilters())
                .build();
    }

    /**
     * ✅ WebClient sin baseUrl y sin filtros de LoadBalancer
     */
    @Bean
    public WebClient whatsappWebClient() {
        // Passing null leaves the base URL unset, so callers must give absolute URLs. This client
        // waits 10s for a response and sets no explicit SslProvider.
        return createWebClient(null);
    }

    /**
     * ✅ Método privado para crear WebClients con configuración optimizada
     */
    private WebClient createWebClient(String baseUrl) {

        // Usa el ConnectionProvider compartido
        ReactorClientHttpConnector connector = new ReactorClientHttpConnector(
                HttpClient.create(CONNECTION_PROVIDER)
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                        .option(ChannelOption.SO_KEEPALIVE, true)
                        .responseTimeout(Duration.ofSeconds(10))
                        .resolver(DefaultAddressResolverGroup.INSTANCE));

        WebClient.Builder builder = WebClient.builder()
                .clientConnector(connector)
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(50 * 1024 * 1024))
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .filters(removeLoadBalancerFilters());

        // Solo agregar baseUrl si se proporciona
        if (baseUrl != null) {
            builder.baseUrl(baseUrl);
        }

        return builder.build();
    }

    /**
     * ✅ WebClient.Builder con LoadBalancer
     */
    @LoadBalanced
    @Bean
    public WebClient.Builder loadBalancedWebClientBuilder() {
        // @LoadBalanced lets Spring Cloud add its load-balancer filter to this builder, so host
        // names in request URLs resolve as service ids; callers build their own client from it.
        return WebClient.builder();
    }

    // ==========================================
    // ✅ FILTROS
    // ==========================================

    /**
     * ✅ Remueve filtros de LoadBalancer
     */
    private Consumer<List<ExchangeFilterFunction>> removeLoadBalancerFilters() {
        // Filters are matched by a substring of their class name, and removeIf keeps the rest in
        // their original order.
        return filters -> filters.removeIf(filter -> filter.getClass().getName().contains("LoadBalancer"));
    }

}
