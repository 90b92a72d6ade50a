/*
 * Creates a View from a class name by calling one of its public constructors; the checked failures
 * that reflection reports are printed and turned into a null result.
 */
package interceptor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import inflation.ViewCreator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Creates a {@link View} by reflection from its class name
 */
public final class ViewInflater implements ViewCreator {

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Tried in reverse order: the (Context, AttributeSet) form first, then the form that takes
     * only a Context.
     */
    private static final Class<? extends Object>[] CONSTRUCTOR_SIGNATURE_1 = new Class[]{Context.class};
    private static final Class<? extends Object>[] CONSTRUCTOR_SIGNATURE_2 = new Class[]{Context.class, AttributeSet.class};

    @Override
    public View onCreateView(View view, String str, Context context, AttributeSet attributeSet) {
        try {
            // The name is used as given, so it must be fully qualified, for example
            // android.widget.TextView; a class that is not a View makes asSubclass throw
            // ClassCastException, which is rethrown below.
            Class asSubclass = Class.forName(str).asSubclass(View.class);
            Constructor constructor;
            Object[] args;
            try {
                Class[] clsArr = CONSTRUCTOR_SIGNATURE_2;
                // getConstructor finds only public constructors; a copy of the static signature
                // array is passed, not the array itself.
                constructor = asSubclass.getConstructor((Class[]) Arrays.copyOf(clsArr, clsArr.length));
                args = new Object[]{context, attributeSet};
            } catch (NoSuchMethodException unused) {
                // fall back to the constructor that takes only a context
                Class[] clsArr2 = CONSTRUCTOR_SIGNATURE_1;
                // If this lookup also fails, its NoSuchMethodException reaches the outer catch and
                // null is returned.
                constructor = asSubclass.getConstructor((Class[]) Arrays.copyOf(clsArr2, clsArr2.length));
                args = new Object[]{context};
            }
            constructor.setAccessible(true);
            Object newInstance = constructor.newInstance(Arrays.copyOf(args, args.length));
            if (newInstance != null) {
                return (View) newInstance;
            }

            return null;
        } catch (Exception e) {
            // The five checked reflection failures, including an exception thrown inside the
            // view's constructor, are printed and give null; every other exception this block can
            // throw is unchecked and is rethrown.
            if (e instanceof ClassNotFoundException) {
                e.printStackTrace();
            } else if (e instanceof NoSuchMethodException) {
                e.printStackTrace();
            } else if (e instanceof IllegalAccessException) {
                e.printStackTrace();
            } else if (e instanceof InstantiationException) {
                e.printStackTrace();
            } else if (e instanceof InvocationTargetException) {
                e.printStackTrace();
            } else {
                throw (RuntimeException) e;
            }
            return null;
        }
    }
}
