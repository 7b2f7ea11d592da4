/*
 * Calls methods by reflection, resolving the class from a name or from a target's runtime class,
 * and turns every failure into a log line and a null result. Each public entry point hands over to
 * invoke, which looks the method up, opens its access, calls it and unwraps exceptions thrown
 * inside it. The by-name instance call first gets a singleton through getInstance, then calls the
 * method on it.
 */
package com.caltanix.sdk.utils;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods by name, for modules and outside SDKs that may be absent from the build. Every
 * failure (class or method missing, or the method throwing) is printed and gives null.
 */
public class ReflectionUtils implements Proguard {

    public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes, Object... args) {
        try {
            // getMethod finds public methods only, inherited ones included.
            return invoke(null, Class.forName(className), methodName, parameterTypes, false, args);
        } catch (Throwable e) {
            report(className, methodName, e);
            return null;
        }
    }

    /**
     * Like invokeStaticMethod, for a method that is not public.
     */
    public static Object invokePrivateStaticMethod(String className, String methodName, Class[] parameterTypes, Object... args) {
        try {
            // getDeclaredMethod searches this class alone, not its superclasses.
            return invoke(null, Class.forName(className), methodName, parameterTypes, true, args);
        } catch (Throwable e) {
            report(className, methodName, e);
            return null;
        }
    }

    public static Object invokeInstanceMethod(Object target, String methodName, Class[] parameterTypes, Object... args) {
        // A null target returns null without logging anything.
        if (target == null) {
            return null;
        }
        try {
            return invoke(target, target.getClass(), methodName, parameterTypes, false, args);
        } catch (Throwable e) {
            report(target.getClass().getName(), methodName, e);
            return null;
        }
    }

    /**
     * The target is the class's singleton, from its static getInstance().
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class[] parameterTypes, Object... args) {
        // The (Class[]) null cast fills parameterTypes and leaves the varargs empty. If
        // getInstance fails, the null it returns makes the instance call return null quietly.
        return invokeInstanceMethod(invokeStaticMethod(className, "getInstance", (Class[]) null), methodName, parameterTypes, args);
    }

    private static Object invoke(Object target, Class<?> clazz, String methodName, Class[] parameterTypes, boolean declared, Object[] args) throws Exception {
        // Null types or args mean a call with no arguments.
        Class[] types = parameterTypes == null ? new Class[0] : parameterTypes;
        Method method = declared ? clazz.getDeclaredMethod(methodName, types) : clazz.getMethod(methodName, types);
        // Needed before calling a non-public declared method.
        method.setAccessible(true);
        try {
            return method.invoke(target, args == null ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            // Unwraps the method's own Exception so report shows it; an Error cause stays wrapped.
            throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
        }
    }

    private static void report(String className, String methodName, Throwable e) {
        LogUtil.terminal(LogUtil.LogType.d, null, "ReflectionUtils", className + "." + methodName + " not invoked: " + e);
    }
}
