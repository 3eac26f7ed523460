/*
 * Wraps a java.lang.reflect.Type as a runtime type token, so generic types such as Map<String,
 * Object> survive erasure. Capture subclasses read the type from their declared generic
 * superclass, and the default methods compare raw classes for assignability.
 */
package com.ixrevel.glue.core;

import com.ixrevel.glue.internal.core.DefaultReifiedType;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reified type - a type token wrapper.
 *
 * @param <T> reified type
 */
public interface ReifiedType<T> {


    static <T> ReifiedType<T> of(Class<T> type) {
        return new DefaultReifiedType<>(type);
    }


    static ReifiedType<?> of(Type type) {
        return new DefaultReifiedType<>(type);
    }


    /**
     * Checks if queried type is super-type of this.
     */
    default boolean isSuperTypeOf(Class<?> type) {
        // True when the given class is assignable to this raw type. For a token of Number,
        // isSuperTypeOf(Integer.class) gives Number.isAssignableFrom(Integer), which is true.
        return of(type).isSubTypeOf(getRawType());
    }


    /**
     * Checks if queried type is sub-type of this.
     */
    default boolean isSubTypeOf(Class<?> type) {
        return type.isAssignableFrom(getRawType());
    }


    /**
     * Gets type-token object itself.
     */
    Type getType();


    /**
     * Gets underlying raw type.
     */
    default Class<?> getRawType() {
        // Parameterized types reduce to their raw class, so Map<String, Object> gives Map.
        // Wildcards, type variables and generic arrays fall through to the AssertionError.
        final Type type = getType();
        if (type instanceof ParameterizedType)
            return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof Class)
            return (Class<?>) type;
        throw new AssertionError("unexpected type " + type.getTypeName());
    }


    abstract class Capture<T> implements ReifiedType<T> {

        private final Type type;


        protected Capture() {
            final Type superclass = getClass().getGenericSuperclass();
            // A raw anonymous subclass has a plain Class as superclass, so there is no type
            // argument to read.
            if (superclass instanceof Class)
                throw new IllegalArgumentException("need to pass actual type argument");
            // Only the first argument of the direct generic superclass is taken, so the subclass
            // must name T itself, as OBJECT_MAP does.
            this.type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }


        @SuppressWarnings("unused")
        @Override
        public Type getType() {
            return type;
        }

    }


    ReifiedType<Map<String, Object>> OBJECT_MAP = new ReifiedType.Capture<Map<String, Object>>() {
    };

}
