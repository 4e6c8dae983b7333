package com.calvitra.visi.everywhere.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The request params a Visi Everywhere tool reads for its scope.
 *
 * <p>Retention is {@code RUNTIME} so the registry can recover, for each tool, which params it
 * reads - the declaration the page conformance check holds the page's
 * {@link com.calvitra.visi.everywhere.dto.VisiPageDefinition#requiredParams()} to.
 *
 * <p>Every {@code @Tool} method must carry this annotation, with an empty value when it reads no
 * scope. The startup check fails on a {@code @Tool} without it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VisiScopeParams {

	/** The request params this tool reads. Empty when the tool reads no scope. */
	String[] value();
}
