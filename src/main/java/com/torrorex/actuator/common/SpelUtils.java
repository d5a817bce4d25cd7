package com.torrorex.actuator.common;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.StringUtils;

public class SpelUtils {

    /**
     * parse keys tool
     */
    private SpelExpressionParser parser = new SpelExpressionParser();
    /**
     * variable value finder
     */
    private DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();

    /**
     * generate cache key by spel String
     *
     * @param spELString generate key string
     * @param joinPoint  execute method join point
     * @return real key string
     */
    public String generateKeyBySpEL(String spELString, final JoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // A blank expression uses the method signature text as the key.
        if (!StringUtils.hasText(spELString)) {
            return methodSignature.toString();
        }

        return generateKeyBySpEL(spELString, methodSignature.getMethod(), joinPoint.getArgs(), joinPoint.getTarget());
    }

    /**
     * generate cache key by spel String
     *
     * @param spELString     generate key string
     * @param targetMethod   execute method
     * @param arguments      method execute params
     * @param targetInstance target object instance
     * @return real key string
     */
    public String generateKeyBySpEL(String spELString, Method targetMethod, Object[] arguments, Object targetInstance) {
        try {
            Expression expression = parser.parseExpression(spELString);
            SpelExpressionRootObject expressionRootObject = new SpelExpressionRootObject(null, targetMethod, arguments, targetInstance, targetInstance.getClass());
            StandardEvaluationContext context = new StandardEvaluationContext(expressionRootObject);

            // Names are null when the class lacks parameter metadata. Then only the positional
            // variables p0, p1 and so on are set.
            String[] paramNames = nameDiscoverer.getParameterNames(targetMethod);

            for (int i = 0; i < arguments.length; i++) {
                if (paramNames != null) {
                    context.setVariable(paramNames[i], arguments[i]);
                }
                // Example: for "#p0" with first argument 42, the key is "42".
                context.setVariable("p" + i, arguments[i]);
            }
            return expression.getValue(context).toString();
        } catch (Exception ex) {
            // Any parse or evaluation failure returns the expression text itself as the key. This
            // includes a null result and a null target.
            return spELString;
        }
    }
}
