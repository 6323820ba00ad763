/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.nativeimage;

/** Singletons of a native image. No image is built here, so none is ever registered. */
public final class ImageSingletons {
    private ImageSingletons() {
    }

    public static boolean contains(Class<?> key) {
        return false;
    }

    public static <T> T lookup(Class<T> key) {
        throw new IllegalStateException("No image singleton registered for " + key.getName());
    }
}
