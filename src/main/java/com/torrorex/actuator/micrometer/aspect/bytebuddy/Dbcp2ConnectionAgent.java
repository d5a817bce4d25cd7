/*
 * Weaves Dbcp2ConnectionAdvice into the createConnection methods of the dbcp2 driver connection
 * factory at runtime through Byte Buddy instrumentation. The single instance is created eagerly
 * and reached through getInstance. install attaches the Byte Buddy agent to the running JVM and
 * then registers the transformation with it. It logs the start, the end and any class that fails
 * to transform.
 */
package com.torrorex.actuator.micrometer.aspect.bytebuddy;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

public class Dbcp2ConnectionAgent {
    /**
     * Built when the class loads; the private constructor keeps it the only instance.
     */
    private static Dbcp2ConnectionAgent instance = new Dbcp2ConnectionAgent();

    private Dbcp2ConnectionAgent() {

    }

    public static Dbcp2ConnectionAgent getInstance() {
        return instance;
    }

    /**
     * The class lock keeps concurrent calls from installing at the same time.
     * ByteBuddyAgent.install must run first because installOnByteBuddyAgent needs the
     * instrumentation it provides.
     */
    public void install() {
        synchronized (Dbcp2ConnectionAgent.class) {
            LoggingUtils.info(Dbcp2ConnectionAgent.class, "Dbcp2ConnectionAgent agent install begin");

            ByteBuddyAgent.install();

            // The name match is a prefix, so any type whose name begins with this string is also
            // transformed. Every method named createConnection gets the advice, whatever its
            // parameters.
            new AgentBuilder.Default()
                    .type(ElementMatchers.nameStartsWith("org.apache.commons.dbcp2.DriverConnectionFactory"))
                    .transform((builder, type, classLoader, module) -> builder.visit(Advice.to(Dbcp2ConnectionAdvice.class)
                            .on(ElementMatchers.named("createConnection"))))
                    .with(new AgentBuilder.Listener(){

                        @Override
                        public void onDiscovery(String s, ClassLoader classLoader, JavaModule javaModule, boolean b) {

                        }

                        @Override
                        public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded, DynamicType dynamicType) {

                        }

                        @Override
                        public void onIgnored(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module, boolean loaded) {
                        }

                        // Only failures are reported, with the type name and the cause text; the
                        // other listener callbacks do nothing.
                        @Override
                        public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
                            LoggingUtils.error(Dbcp2ConnectionAgent.class, String.format("%s can not be enhance because of %s", typeName, throwable.getMessage()), throwable);
                        }

                        @Override
                        public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {

                        }
                    })
                    .installOnByteBuddyAgent();

            LoggingUtils.info(Dbcp2ConnectionAgent.class, "Dbcp2ConnectionAgent agent install finished");
        }
    }

}
