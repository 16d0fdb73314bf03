/*
 * Stand-in for the org.unet.rpc library, which no registry serves: only what
 * the replicator calls. A call for the server to run.
 */
package org.unet.rpc;

import java.io.Serializable;
import java.lang.reflect.Method;

public class Mediator implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String className;
    private final String methodName;
    private final Object[] args;

    public Mediator(String className, String methodName, Object[] args) {
        this.className = className;
        this.methodName = methodName;
        this.args = args;
    }

    /**
     * Creates the named class with its no-argument constructor and calls its
     * public method of that name and argument count.
     */
    public Object invoke() throws ReflectiveOperationException {
        Class<?> clazz = Class.forName(className);
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                return method.invoke(clazz.getDeclaredConstructor().newInstance(), args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    @Override
    public String toString() {
        return className + "." + methodName;
    }
}
