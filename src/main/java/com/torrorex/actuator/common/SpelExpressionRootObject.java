/*
 * Carries the invocation that a tag expression is evaluated against. It holds the method, the
 * argument array, the target and the target class, and getters let the expression read them as
 * root properties.
 */
package com.torrorex.actuator.common;

import java.lang.reflect.Method;

/**
 * 标签表达式的根对象，表达式中以 #root.method、#root.methodName、#root.args、#root.target、#root.targetClass 读取
 */
public class SpelExpressionRootObject {

    private final Method method;

    private final Object[] args;

    private final Object target;

    private final Class<?> targetClass;

    /**
     * @param key         未使用的键（调用方传 null）
     * @param method      执行的方法
     * @param args        方法参数
     * @param target      目标对象
     * @param targetClass 目标类
     */
    public SpelExpressionRootObject(Object key, Method method, Object[] args, Object target, Class<?> targetClass) {
        this.method = method;
        this.args = args;
        this.target = target;
        this.targetClass = targetClass;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        // Computed from the method on every call, so a null method throws here and not at
        // construction.
        return method.getName();
    }

    public Object[] getArgs() {
        // Returns the array that was handed to the constructor, not a copy, so a change made
        // through it is visible to every holder.
        return args;
    }

    public Object getTarget() {
        return target;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }
}
