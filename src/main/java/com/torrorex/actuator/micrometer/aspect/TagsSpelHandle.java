/*
 * Turns a flat annotation tag array into a flat tag list by keeping each key and evaluating its
 * paired SpEL expression through SpelUtils. One overload evaluates against an AspectJ join point
 * and the other against a reflected method, its arguments and target. Both return a new mutable
 * linked list, which callers extend with more pairs.
 */
package com.torrorex.actuator.micrometer.aspect;

import com.google.common.collect.Lists;
import com.torrorex.actuator.common.SpelUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.JoinPoint;

/**
 * spring el handle
 */
public class TagsSpelHandle {

    public static List<String> tagsResolver(String[] tags, SpelUtils spelUtils, JoinPoint jp) {
        // Pairs are required; for example {"user", "#id", "x"} throws IllegalArgumentException
        // before anything is evaluated, while an empty array returns an empty list.
        if (tags.length % 2 != 0) {
            throw new IllegalArgumentException("tags resolver " + Arrays.toString(tags) + "is not with k/v");
        }
        List<String> resolverTag = Lists.newLinkedList();
        // Walks pairs by index: i = 0 reads tags[0] and tags[1], i = 1 reads tags[2] and tags[3].
        for (int i = 0; i < tags.length / 2; i++) {
            String fieldName = tags[i * 2];
            String fieldValue = tags[i * 2 + 1];
            resolverTag.add(fieldName);
            // Keys are kept verbatim; only the value is evaluated, so {"user", "#id"} gives "user"
            // followed by the evaluated id.
            resolverTag.add(spelUtils.generateKeyBySpEL(fieldValue, jp));
        }
        return resolverTag;
    }


    public static List<String> tagsResolver(String[] tags, SpelUtils spelUtils, Method method, Object[] args, Object target) {
        if (tags.length % 2 != 0) {
            throw new IllegalArgumentException("tags resolver " + Arrays.toString(tags) + "is not with k/v");
        }
        List<String> resolverTag = Lists.newLinkedList();
        for (int i = 0; i < tags.length / 2; i++) {
            String fieldName = tags[i * 2];
            String fieldValue = tags[i * 2 + 1];
            resolverTag.add(fieldName);
            // Evaluates against the given method, arguments and target object instead of a join
            // point.
            resolverTag.add(spelUtils.generateKeyBySpEL(fieldValue, method, args, target));
        }
        return resolverTag;
    }
}
