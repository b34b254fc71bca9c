package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A Meta template component (header, body or button); sub_type and index are only sent for
 * buttons.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ComponentWhatsapp {
    /**
     * NON_NULL drops subType and index when the header and body generators pass null for them.
     */
    private String type;
    @JsonProperty("sub_type")
    private String subType;
    /**
     * This is a string because the button generator writes String.valueOf of the position.
     */
    private String index;
    private List<ParameterWhatsApp> parameters;
}
