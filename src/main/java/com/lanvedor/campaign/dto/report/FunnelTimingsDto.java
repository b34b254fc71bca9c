package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Average time spent between funnel stages.
 *
 * <p>Each average is held both as raw seconds and as a human-readable string.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FunnelTimingsDto {

    /**
     * Nullable wrapper types, so a missing average can stay null rather than reading as zero
     * seconds.
     */
    private Double avgSecondsToDeliver;
    private Double avgSecondsToRead;
    private Double avgSecondsToRespond;

    /** Total journey, in seconds. */
    private Double avgTotalJourneySeconds;

    /**
     * Readable forms of the matching seconds fields above; the two sets are set separately, so a
     * change to one needs the other.
     */
    private String avgTimeToDeliver;
    private String avgTimeToRead;
    private String avgTimeToRespond;
    private String avgTotalJourney;

    /** Sample size used for each metric. */
    private Long sampleSizeDeliver;
    /**
     * Each stage has its own sample count, since fewer messages reach read or respond than
     * deliver.
     */
    private Long sampleSizeRead;
    private Long sampleSizeRespond;
}
