package com.lanvedor.campaign.integration.auth;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Token de autenticación para API Key (Programadores).
 * Puede crearse solo con la clave o con los datos del cliente de integración (DB).
 * Proporciona los roles ROLE_INTEGRATION y ROLE_USER.
 */
public class ApiKeyAuthenticationToken extends AbstractAuthenticationToken {

    private final String apiKey;
    private final String preferredUsername;
    private final Long integrationClientId;

    /**
     * Constructor completo para validación desde base de datos.
     *
     * @param apiKey             La clave API recibida.
     * @param preferredUsername  Nombre amigable del cliente/programador.
     * @param integrationClientId ID persistente en la base de datos.
     */
    public ApiKeyAuthenticationToken(String apiKey, String preferredUsername, Long integrationClientId) {
        // Both roles are granted whatever the arguments, so a token built from the key alone
        // carries the same authorities as one backed by a stored client.
        super(AuthorityUtils.createAuthorityList("ROLE_INTEGRATION", "ROLE_USER"));
        this.apiKey = apiKey;
        this.preferredUsername = preferredUsername;
        this.integrationClientId = integrationClientId;
        // Marked authenticated at construction, so any code that builds this token is vouching for
        // the key; nothing here checks it.
        setAuthenticated(true);
    }

    /**
     * Constructor básico sin datos de cliente.
     *
     * @param apiKey La clave API.
     */
    public ApiKeyAuthenticationToken(String apiKey) {
        this(apiKey, null, null);
    }

    @Override
    public Object getCredentials() {
        return apiKey;
    }

    @Override
    public Object getPrincipal() {
        // Without a stored client name the principal falls back to a fixed label, so every
        // key-only token shares one principal value.
        return preferredUsername != null ? preferredUsername : "API_KEY_USER";
    }

    /**
     * Indica si el token fue generado a partir de una consulta a la base de datos.
     *
     * @return true si proviene de DB.
     */
    public boolean isFromDb() {
        // Only the client id decides this; a token with a username but no id still reports false.
        return integrationClientId != null;
    }

    /**
     * @return La clave API utilizada.
     */
    public String getApiKey() { return apiKey; }

    /**
     * @return El nombre de usuario preferido del cliente.
     */
    public String getPreferredUsername() { return preferredUsername; }

    /**
     * @return El ID del cliente de integración en DB (si aplica).
     */
    public Long getIntegrationClientId() { return integrationClientId; }
}
