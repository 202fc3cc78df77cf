/*
 * Finds a public method by reflection at construction, matching its name, its return type and the
 * runtime types of sample arguments, and throws NoSuchMethodException when none fits. accepts
 * checks each argument against its parameter, and wrap maps primitive parameters to their wrapper
 * classes so that boxed arguments match.
 */
package com.netease.mobidroid.editor;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * A method of the target class, found by its name, the arguments it takes and its result type.
 */
public class MethodCaller {
    private final Method method;

    public MethodCaller(Class<?> targetClass, String methodName, Object[] args, Class<?> resultType)
            throws NoSuchMethodException {
        // getMethods includes inherited public methods in no set order, so when several overloads
        // fit, which one is chosen is not fixed.
        for (Method candidate : targetClass.getMethods()) {
            if (candidate.getName().equals(methodName) && resultType.isAssignableFrom(candidate.getReturnType())
                    && accepts(candidate.getParameterTypes(), args)) {
                this.method = candidate;
                return;
            }
        }
        throw new NoSuchMethodException(targetClass.getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        // Argument counts must match exactly.
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any parameter, primitive ones included.
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        // A one-element primitive array's default element comes back boxed: for int.class,
        // Array.get returns Integer 0, giving Integer.class.
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }

    @Override
    public String toString() {
        return "[MethodCaller " + method + "]";
    }
}
