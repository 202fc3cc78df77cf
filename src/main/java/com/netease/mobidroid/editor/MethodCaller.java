package com.netease.mobidroid.editor;

public class MethodCaller {
    public MethodCaller(Class<?> targetClass, String methodName, Object[] args, Class<?> resultType)
            throws NoSuchMethodException {
        throw new UnsupportedOperationException("issue 9");
    }
}
