/*
 * Describes one property by name and type, with an optional getter MethodCaller and an optional
 * method name from which createMethod builds a new MethodCaller on demand.
 */
package com.netease.mobidroid.editor;

class PropertyDescription {
    private final String methodName;

    public final String name;
    public final Class<?> type;
    public final MethodCaller method;

    public PropertyDescription(String name, Class<?> type,
                               MethodCaller method, String methodName) {
        this.name = name;
        this.type = type;
        this.method = method;
        this.methodName = methodName;
    }

    /**
     * Returns null when no method name was given; otherwise builds a caller on type with the given
     * args and void.class as its last argument.
     */
    public MethodCaller createMethod(Object[] args) throws NoSuchMethodException {
        if (methodName == null) {
            return null;
        }
        return new MethodCaller(type, methodName, args,
                void.class);
    }

    @Override
    public String toString() {
        return "[PropertyDescription " + name + "," + type + ", " + method + "/" +
                methodName + "]";
    }
}
