/* Stand-in for the platform's reflection helper: the method that is running in the caller. */
package fr.belmerix.gind.commons.utils.lang.reflect;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectionHelper {

    /** The method of the object's class from which this is called (the first one of that name), or null. */
    public static Method getCurrentMethod(Object o) {
        String name = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).map(StackWalker.StackFrame::getMethodName).orElse(null);
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            Method m = Arrays.stream(c.getDeclaredMethods()).filter(x -> x.getName().equals(name)).findFirst().orElse(null);
            if (m != null) {
                return m;
            }
        }
        return null;
    }
}
