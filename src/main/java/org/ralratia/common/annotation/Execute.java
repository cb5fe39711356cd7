/*
 * Declares a method annotation kept at runtime so reflection can read its string.
 */
package org.ralratia.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 运行前定义方法初始值
 * 
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Execute {
	/**
	 * Empty when no value is given.
	 */
	String value() default "";
}
