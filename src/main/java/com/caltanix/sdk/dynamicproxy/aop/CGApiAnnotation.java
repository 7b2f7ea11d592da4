package com.caltanix.sdk.dynamicproxy.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at run time by AopInvocationHandler: a method carrying it has its call and arguments logged
 * under logTag and moduleName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CGApiAnnotation {
    String logTag();

    String moduleName();

    boolean needRumReport();
}
