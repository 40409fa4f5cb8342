package org.jalrenor.storage.binstore.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Needed meta description for Binary provider implementation classes
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface BinaryProviderClassInfo {
    /**
     * Returns the nativeName of the provider type
     */
    String nativeName();
}
