package com.lanvedor.campaign.client.openai.constants;

/**
 * Constantes para la integración con OpenAI API.
 */
public class OpenAIConstants {
    
    // Modelos disponibles
    public static final String MODEL_GPT_4O = "gpt-4o";
    
    // Roles de mensaje
    public static final String ROLE_SYSTEM = "system";
    /**
     * Role strings are sent as the message role field, so they must match the values the chat API
     * accepts.
     */
    public static final String ROLE_USER = "user";
    
}
