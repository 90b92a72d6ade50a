/*
 * Runs a list of view interceptors in order through chain links that are never changed; each link
 * holds the shared list, its own position and the current request. proceed builds the next link at
 * index + 1 with the given request and hands it to the interceptor at index, which may call
 * proceed again or return its own ViewResult.
 */
package interceptor;

import inflation.ViewInterceptor;
import inflation.ViewRequest;
import inflation.ViewResult;

import java.util.List;

public final class RealInterceptorChain implements ViewInterceptor.Chain {

    private final List<ViewInterceptor> interceptors;
    private final int index;
    private final ViewRequest request;

    public RealInterceptorChain(List<? extends ViewInterceptor> interceptors, int index,
            ViewRequest request) {
        // Only the list reference is stored; every link built by proceed shares it.
        this.interceptors = (List<ViewInterceptor>)interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public ViewResult proceed(ViewRequest request) {
        // Going past the last interceptor is an error, so the final interceptor must return a
        // result itself, as ViewCreatingInterceptor does.
        if (this.index >= this.interceptors.size()) throw new AssertionError("no interceptors added to the chain");
        RealInterceptorChain realInterceptorChain = new RealInterceptorChain(this.interceptors, this.index + 1, request);
        ViewInterceptor interceptor = this.interceptors.get(this.index);

        return interceptor.intercept(realInterceptorChain);
    }

    @Override
    public ViewRequest request() {
        return this.request;
    }
}
