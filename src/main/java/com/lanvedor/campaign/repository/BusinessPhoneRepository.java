/*
 * Reactive queries over t_business_phone, where rows with status 'DELETED' are soft-deleted. Every
 * hand-written lookup excludes those rows except the last three, which match any status.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.phone.BusinessPhoneDTO;
import com.lanvedor.campaign.entity.BusinessPhone;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface BusinessPhoneRepository extends ReactiveCrudRepository<BusinessPhone, Long> {
    @Query("SELECT * FROM t_business_phone WHERE phone_number = :phoneNumber AND status <> 'DELETED'")
    Mono<BusinessPhone> findByPhoneNumber(String phoneNumber);

    @Query("SELECT * FROM t_business_phone WHERE phone_id = :phoneId AND status <> 'DELETED'")
    Mono<BusinessPhone> findByPhoneId(String phoneId);

    @Query("SELECT * FROM t_business_phone WHERE waba_id = :wabaId AND status <> 'DELETED'")
    Mono<BusinessPhone> findByWabaId(String wabaId);

    @Query("SELECT * FROM t_business_phone WHERE verify_token = :verifyToken AND status <> 'DELETED'")
    Mono<BusinessPhone> findByVerifyToken(String verifyToken);

    /**
     * Derived from the method name, this query matches both columns exactly and returns at most
     * one row, so it returns a deleted phone only if status 'DELETED' is passed.
     */
    Mono<BusinessPhone> findFirstByStatusAndHealthStatus(String status, String healthStatus);

    /**
     * Orders by id descending, so limit=20 with offset=40 yields the 41st to 60th newest
     * non-deleted phones.
     */
    @Query("SELECT * FROM t_business_phone WHERE status <> 'DELETED' ORDER BY id DESC LIMIT :limit OFFSET :offset")
    Flux<BusinessPhone> findAllPaged(int limit, long offset);

    /**
     * The database evaluates COUNT(*) > 0 to a boolean, so the Mono emits true or false rather
     * than a count.
     */
    @Query("SELECT COUNT(*) > 0 FROM t_business_phone WHERE phone_id = :phoneId AND status <> 'DELETED'")
    Mono<Boolean> existsByPhoneId(String phoneId);

    @Query("SELECT COUNT(*) > 0 FROM t_business_phone WHERE waba_id = :wabaId AND status <> 'DELETED'")
    Mono<Boolean> existsByWabaId(String wabaId);

    @Query("SELECT COUNT(*) FROM t_business_phone WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    @Query("SELECT * FROM t_business_phone WHERE id = :id AND status <> 'DELETED'")
    Mono<BusinessPhone> findByIdActive(Long id);

    @Query("SELECT * FROM t_business_phone WHERE status <> 'DELETED'")
    Flux<BusinessPhone> findAllActive();

    @Query("SELECT * FROM t_business_phone WHERE department_id = :departmentId AND status <> 'DELETED' ORDER BY name ASC")
    Flux<BusinessPhone> findByDepartmentId(Long departmentId);

    /**
     * Uses the same filter and name ordering as findByDepartmentId, windowed by limit and offset;
     * countByDepartmentId supplies the matching total for page counts.
     */
    @Query("SELECT * FROM t_business_phone WHERE department_id = :departmentId AND status <> 'DELETED' ORDER BY name ASC LIMIT :limit OFFSET :offset")
    Flux<BusinessPhone> findByDepartmentIdPaged(Long departmentId, int limit, long offset);

    @Query("SELECT COUNT(*) FROM t_business_phone WHERE department_id = :departmentId AND status <> 'DELETED'")
    Mono<Long> countByDepartmentId(Long departmentId);

    // --- Consultas de la versión anterior (t_business_phone por phone_id / phone_business_id) ---

    @Query("SELECT * FROM t_business_phone WHERE phone_business_id = :phoneBusinessId")
    Mono<BusinessPhone> findByPhoneBusinessId(String phoneBusinessId);

    @Query("SELECT id FROM t_business_phone WHERE phone_id = :phoneId")
    Mono<Long> findIdByPhoneId(String phoneId);

    /**
     * Maps only these six columns into BusinessPhoneDTO, looked up by phone_id regardless of
     * status.
     */
    @Query("SELECT phone_name, description as description, phone_number, phone_business_id, phone_id, active FROM t_business_phone WHERE phone_id = :phoneId")
    Mono<BusinessPhoneDTO> getStateServer4notify(String phoneId);
}
