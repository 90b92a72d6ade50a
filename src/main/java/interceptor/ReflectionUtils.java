/*
 * Reflection helpers that return null or do nothing, instead of throwing, when a lookup, call or
 * field write fails.
 */
package interceptor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Utilities to find and call methods and to set fields by reflection
 */
public final class ReflectionUtils {
    public static final Method findMethod(Class<?> clazz, String str) {
        // getMethods lists only public methods, inherited ones included; the first name match wins
        // whatever its parameter types, and null means no match.
        Method[] methods = clazz.getMethods();
        int length = methods.length;
        for (int i = 0; i < length; i++) {
            Method method = methods[i];

            if (method.getName().equals(str)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    public static final void invokeMethod(Method method, Object obj, Object... objArr) {
        // A null method, such as the result of a failed findMethod lookup, makes this a no-op.
        if (method == null) {
            return;
        }
        try {
            // Access failures and exceptions thrown by the invoked method are both caught and
            // discarded, so the caller gets no signal.
            method.invoke(obj, Arrays.copyOf(objArr, objArr.length));
        } catch (IllegalAccessException | InvocationTargetException unused) {
        }
    }

    public static final void setField(Field field, Object obj, Object obj2) {
        try {
            // Only IllegalAccessException is caught; the field is not made accessible here.
            field.set(obj, obj2);
        } catch (IllegalAccessException unused) {
        }
    }
}
