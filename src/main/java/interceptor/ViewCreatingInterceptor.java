/*
 * Final link of a view-inflation chain: it never calls proceed and builds the view through the
 * request's ViewCreator. The result's name is the created view's runtime class name, or the
 * requested name when the creator returns null.
 */
package interceptor;

import android.view.View;

import inflation.ViewInterceptor;
import inflation.ViewRequest;
import inflation.ViewResult;

/**
 * Interceptor creating the view
 */
public final class ViewCreatingInterceptor implements ViewInterceptor {

    @Override
    public ViewResult intercept(ViewInterceptor.Chain chain) {
        ViewRequest request = chain.request();
        View view = request.getViewCreator().onCreateView(request.getParent(), request.getName(), request.getContext(), request.getAttrs());
        return new ViewResult(view, view != null ? view.getClass().getName() : request.getName(), request.getContext(), request.getAttrs());
    }
}
