/*
 * Maps t_image, pairing an image id with the URL the image is stored at.
 */
package com.lanvedor.campaign.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_image")
public class TImage {

    @Id
    private Long id;

    private String imageId;

    private String imageUrl;
}
