package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * Date range of the analytics request, JSON keys fecha_inicio and fecha_fin.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DateConversation {
    /**
     * The field names are the JSON keys, which is why they keep their underscores.
     */
    private Date fecha_inicio;
    private Date fecha_fin;
}
