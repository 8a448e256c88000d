package com.jaltevik;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;

/**
 * Base for reflective members that may carry annotations.
 */
public abstract class AnnotatedMember<T, R> implements AnnotatedElement, Member {

    /**
     * Adds nothing. It fixes the second type parameter to Object.
     */
    public abstract static class Simple<T> extends AnnotatedMember<T, Object> {
    }
}
