/*
 * Installs a bytecode agent at runtime that weaves MeterAdvice into methods annotated with the
 * MeterException annotation. Types are chosen by name. A fixed list of infrastructure prefixes,
 * plus extra prefixes from the caller, are ignored. Of the remaining types, only those starting
 * with one of the given package prefixes are transformed, or with a built-in default prefix when
 * none are given. One shared instance is exposed, and install holds the class lock so concurrent
 * installs do not interleave.
 */
package com.torrorex.actuator.micrometer.aspect.bytebuddy;

import static net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;

import com.torrorex.actuator.micrometer.annotation.MeterException;

import java.util.List;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.utility.JavaModule;

/**
 * 字节码增强探针，为带 @MeterException 注解的方法织入 MeterAdvice
 */
public class Agent {
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way in.
     */
    private static Agent instance = new Agent();

    private Agent() {
    }

    public static Agent getInstance() {
        return instance;
    }

    public void install(List<String> packagePrefixList, List<String> extIgnorePackageList) {
        synchronized (Agent.class) {
            LoggingUtils.info(Agent.class, "yvan health meter agent install begin");
            // Attaches instrumentation to the running JVM first, because installOnByteBuddyAgent
            // below works on that attached instance.
            ByteBuddyAgent.install();
            // Ignore prefixes are joined with or, so matching any single one excludes the type,
            // even if it also matches the package matcher below.
            ElementMatcher.Junction<TypeDescription> ignoreNameElementBuilder = nameStartsWith("org.aspectj.")
                    .or(nameStartsWith("org.groovy."))
                    .or(nameStartsWith("com.sun."))
                    .or(nameStartsWith("sun."))
                    .or(nameStartsWith("jdk."))
                    .or(nameStartsWith("org.springframework.asm."))
                    .or(nameStartsWith("com.p6spy."))
                    .or(nameStartsWith("net.bytebuddy."))
                    .or(nameStartsWith("com.intellij."))
                    .or(nameStartsWith("com.alibaba."))
                    .or(nameStartsWith("com.dayu.cloud.spring.cloud.dubbo.registry."));

            // 用户配置的其他忽略的包
            for (String extIgnorePackage : extIgnorePackageList) {
                ignoreNameElementBuilder = ignoreNameElementBuilder.or(nameStartsWith(extIgnorePackage));
            }

            // Starts null so the first configured prefix seeds the matcher and later ones are
            // or-ed onto it. For example, prefixes a. and b. give nameStartsWith(a.) or
            // nameStartsWith(b.).
            ElementMatcher.Junction<TypeDescription> attendNameElementBuilder = null;
            // 未配置时使用默认包前缀
            if (packagePrefixList.isEmpty()) {
                attendNameElementBuilder = nameStartsWith("com.jzt.");
            }
            for (String attendPackage : packagePrefixList) {
                if (attendNameElementBuilder == null) {
                    attendNameElementBuilder = nameStartsWith(attendPackage);
                } else {
                    attendNameElementBuilder = attendNameElementBuilder.or(nameStartsWith(attendPackage));
                }
            }

            // Inside each matched type, only methods carrying the annotation (matched by its fully
            // qualified name) get the enter and exit advice.
            new AgentBuilder.Default()
                    .ignore(ignoreNameElementBuilder)
                    .type(attendNameElementBuilder)
                    .transform((builder, type, classLoader, module) ->
                            builder.visit(Advice.to(MeterAdvice.class).on(isAnnotatedWith(named(MeterException.class.getName()))))
                    )
                    .with(new AgentBuilder.Listener() {
                        @Override
                        public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
                        }

                        @Override
                        public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded, DynamicType dynamicType) {
                        }

                        @Override
                        public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded) {
                        }

                        @Override
                        public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
                            // Only failures are reported; discovery, transformation, ignore and
                            // completion events are dropped. The type name and failure message are
                            // logged together with the throwable.
                            LoggingUtils.error(Agent.class, String.format("%s can not be enhance because of %s", typeName, throwable.getMessage()), throwable);
                        }

                        @Override
                        public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {

                        }
                    })
                    .installOnByteBuddyAgent();
            LoggingUtils.info(Agent.class, "yvan health meter agent install finished");
        }
    }
}
