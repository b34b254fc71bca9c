/*
 * R2DBC repository for ApiErrorLog rows, with only the inherited CRUD, sorting and
 * query-by-example methods.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.ApiErrorLog;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApiErrorLogRepository extends R2dbcRepository<ApiErrorLog, Long> {
}
