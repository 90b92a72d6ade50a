package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.webkit's WebViewAssetLoader (not among the build's packages), with the
 * members Cordova's system web view calls: requests to the given domain (https, and http when
 * allowed) are handed to the path handler whose path prefix they start with.
 */
public final class WebViewAssetLoader {

    /** Answers a request for a path below the handler's prefix; null when it has nothing for it. */
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final String domain;
    private final boolean httpAllowed;
    private final List<String> prefixes;
    private final List<PathHandler> handlers;

    private WebViewAssetLoader(Builder builder) {
        domain = builder.domain;
        httpAllowed = builder.httpAllowed;
        prefixes = new ArrayList<>(builder.prefixes);
        handlers = new ArrayList<>(builder.handlers);
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String scheme = url.getScheme();
        if (!"https".equals(scheme) && !("http".equals(scheme) && httpAllowed) || !domain.equals(url.getAuthority())) {
            return null;
        }
        String path = url.getPath() == null ? "/" : url.getPath();
        for (int i = 0; i < prefixes.size(); i++) {
            if (path.startsWith(prefixes.get(i))) {
                WebResourceResponse response = handlers.get(i).handle(path.substring(prefixes.get(i).length()));
                if (response != null) {
                    return response;
                }
            }
        }
        return null;
    }

    public static final class Builder {
        private String domain = "appassets.androidplatform.net";
        private boolean httpAllowed;
        private final List<String> prefixes = new ArrayList<>();
        private final List<PathHandler> handlers = new ArrayList<>();

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setHttpAllowed(boolean httpAllowed) {
            this.httpAllowed = httpAllowed;
            return this;
        }

        public Builder addPathHandler(String path, PathHandler handler) {
            prefixes.add(path);
            handlers.add(handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(this);
        }
    }
}
