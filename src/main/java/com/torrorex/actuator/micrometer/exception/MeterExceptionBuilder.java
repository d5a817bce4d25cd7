/*
 * Fluent builder that fills in a MeterException's name, description and tags. Each setter returns
 * the same builder, and build hands back the one instance being mutated.
 */
package com.torrorex.actuator.micrometer.exception;

import com.google.common.collect.Lists;

import java.util.List;

/**
 *  MeterException构造
 *
 */
public class MeterExceptionBuilder {

    private MeterException exception;

    public MeterExceptionBuilder() {
        this.exception = new MeterException();
        // The no-arg path creates its own exception and sets stack index 1. Wrapping a caller's
        // exception sets index 0 instead.
        this.exception.setStackIndex(1);
    }

    public <T extends MeterException> MeterExceptionBuilder(T exception) {
        this.exception = exception;
        this.exception.setStackIndex(0);
    }

    public MeterExceptionBuilder name(String name) {
        this.exception.setName(name);
        return this;
    }

    public MeterExceptionBuilder description(String description) {
        this.exception.setDescription(description);
        return this;
    }

    public MeterExceptionBuilder tags(String... tags) {
        this.exception.setTags(tags);
        return this;
    }

    /**
     * Tags form a flat array of alternating names and values. Appending copies the existing array
     * into a list, adds the pair and writes a new array back, so [a,1] plus (b,2) becomes
     * [a,1,b,2].
     */
    public MeterExceptionBuilder appendTag(String tagName, String value) {
        List<String> baseTagList;
        if (this.exception.getTags() == null) {
            baseTagList = Lists.newArrayList(tagName, value);
        } else {
            baseTagList = Lists.newArrayList(this.exception.getTags());
            baseTagList.add(tagName);
            baseTagList.add(value);
        }
        String[] newTags = new String[baseTagList.size()];
        this.exception.setTags(baseTagList.toArray(newTags));
        return this;
    }

    /**
     * 构建异常
     */
    public MeterException build() {
        // Returns the same instance the builder has been mutating, so any later builder call still
        // changes it.
        return this.exception;
    }

}
