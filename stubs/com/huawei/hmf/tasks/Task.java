// Stand-in for Huawei's task result.
package com.huawei.hmf.tasks;

public abstract class Task<T> {

    public abstract boolean isSuccessful();

    public abstract Exception getException();
}
