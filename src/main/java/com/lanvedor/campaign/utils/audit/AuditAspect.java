/*
 * Wraps methods annotated with AuditOperation so that a call writes an audit record through
 * AuditService. The advice resolves the caller from the reactive security context, serializes the
 * arguments to JSON, runs the method, then logs SUCCESS or ERROR and passes the original value or
 * error on. Flux and Mono return types take separate paths, and the returned publisher defers all
 * of this until subscription.
 */
package com.lanvedor.campaign.utils.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.service.services.AuditService;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Aspect
@Component
@RequiredArgsConstructor
public class AuditAspect {

    private static final Logger log = LoggerFactory.getLogger(AuditAspect.class);

    private final AuditService auditService;
    private final ObjectMapper objectMapper;

    /**
     * The pointcut binds the annotation instance, so its value() becomes the operation label on
     * every record.
     */
    @Around("@annotation(auditOperation)")
    public Object audit(ProceedingJoinPoint joinPoint, AuditOperation auditOperation) {
        String operationType = auditOperation.value();

        Signature signature = joinPoint.getSignature();
        // The declared return type picks the branch, and any type that is not a Flux is cast to
        // Mono below.
        Class<?> returnType = ((MethodSignature) signature).getReturnType();
        
        // Flux results are collected so that a single audit entry covers the whole list
        if (Flux.class.isAssignableFrom(returnType)) {
            // Without a security context the user resolves to "SYSTEM".
            return ReactiveSecurityContextHolder.getContext()
                .map(SecurityContext::getAuthentication)
                .map(this::extractUserName)
                .defaultIfEmpty("SYSTEM")
                .flatMapMany(userName -> {
                    // Arguments are captured before proceed(), so the record shows the inputs as
                    // they were passed.
                    String details = captureAndSerialize(joinPoint);
                    try {
                        @SuppressWarnings("unchecked")
                        Flux<Object> result = (Flux<Object>) joinPoint.proceed();
                        // collectList buffers every element until the source completes, writes one
                        // record with target "LIST", then re-emits the list, so downstream sees no
                        // element before completion.
                        return result
                            .collectList()
                            .flatMap(list -> auditService.log(userName, operationType, "LIST", "SUCCESS", details)
                                .thenReturn(list))
                            .flatMapMany(Flux::fromIterable)
                            .onErrorResume(e -> auditService.log(userName, operationType, "N/A", "ERROR", e.getMessage())
                                .then(Mono.error(e)));
                    } catch (Throwable t) {
                        // Reached when proceed() throws instead of returning a Flux; the failure
                        // is logged and delivered as an error signal rather than thrown.
                        return auditService.log(userName, operationType, "N/A", "ERROR", t.getMessage())
                            .thenMany(Flux.error(t));
                    }
                });
        }

        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(this::extractUserName)
            .defaultIfEmpty("SYSTEM")
            .flatMap(userName -> {
                String details = captureAndSerialize(joinPoint);
                try {
                    @SuppressWarnings("unchecked")
                    Mono<Object> result = (Mono<Object>) joinPoint.proceed();
                    
                    // A value is logged with the id from extractTargetId, an empty completion is
                    // logged with "N/A" and stays empty, and an error is logged with its message
                    // before being re-emitted.
                    return result.flatMap(res -> 
                            auditService.log(userName, operationType, extractTargetId(res), "SUCCESS", details)
                            .thenReturn(res))
                        .switchIfEmpty(auditService.log(userName, operationType, "N/A", "SUCCESS", details).then(Mono.empty()))
                        .onErrorResume(e -> 
                            auditService.log(userName, operationType, "N/A", "ERROR", e.getMessage())
                            .then(Mono.error(e)));
                } catch (Throwable t) {
                    return auditService.log(userName, operationType, "N/A", "ERROR", t.getMessage()).then(Mono.error(t));
                }
            });
    }

    /**
     * Jwt principals use the preferred_username claim and fall back to the subject, other
     * authentications use getName(), and null gives "ANONYMOUS".
     */
    private String extractUserName(Authentication auth) {
        if (auth == null) return "ANONYMOUS";
        
        if (auth.getPrincipal() instanceof Jwt) {
            Jwt jwt = (Jwt) auth.getPrincipal();
            String preferred = jwt.getClaimAsString("preferred_username");
            return preferred != null ? preferred : jwt.getSubject();
        }
        
        return auth.getName();
    }

    /**
     * Maps parameter names to arguments, skipping nulls, Jwt and Authentication values, so (String
     * name, Jwt jwt) called with ("promo", jwt) gives {"name":"promo"}. Failures return error
     * text, so serialization errors do not stop the audited call.
     */
    private String captureAndSerialize(ProceedingJoinPoint joinPoint) {
        try {
            Map<String, Object> details = new HashMap<>();
            Object[] args = joinPoint.getArgs();
            // Use parameter names as keys
            String[] parameterNames = ((MethodSignature) joinPoint.getSignature()).getParameterNames();

            for (int i = 0; i < args.length; i++) {
                // Skip Jwt and Authentication arguments
                if (args[i] != null && !(args[i] instanceof Jwt) && !(args[i] instanceof Authentication)) {
                    details.put(parameterNames[i], args[i]);
                }
            }
            return objectMapper.writeValueAsString(details);
        } catch (Exception e) {
            return "Error serializing details: " + e.getMessage();
        }
    }

    /**
     * Checks only fields declared on the runtime class and returns the first whose lower-cased
     * name contains "id", so a campaignId of 42 gives "42". A null value, no match or a reflection
     * failure gives "N/A".
     */
    private String extractTargetId(Object response) {
        if (response == null) return "N/A";
        try {
            // Usar reflexión simple: el primer campo cuyo nombre contiene "id"
            java.lang.reflect.Field[] fields = response.getClass().getDeclaredFields();
            for (java.lang.reflect.Field field : fields) {
                if (field.getName().toLowerCase().contains("id")) {
                    field.setAccessible(true);
                    Object val = field.get(response);
                    return val != null ? val.toString() : "N/A";
                }
            }
        } catch (Exception e) {
            return "N/A";
        }
        return "N/A";
    }
}
