/*
 * Runtime method annotation whose value names the operation that AuditAspect records for each
 * call.
 */
package com.lanvedor.campaign.utils.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditOperation {
    String value();
}
