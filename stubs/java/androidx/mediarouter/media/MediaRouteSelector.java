// Stand-in for the androidx.mediarouter type MediaRouteSelector, written for this project from how
// the SDK calls it (only the members it calls). It is not Google's code.
// A route matches when it offers any of the selector's control categories.
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(new ArrayList<>(controlCategories));
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    boolean matches(MediaRouter.RouteInfo route) {
        for (String category : controlCategories) {
            if (route.supportsControlCategory(category)) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(controlCategories);
        }
    }
}
