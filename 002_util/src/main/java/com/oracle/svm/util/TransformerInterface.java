package com.oracle.svm.util;

/**
 * Functional interface for class transformers. An instance may implement this interface to act as a
 * transformer, e.g. via a lambda.
 */
@FunctionalInterface
public interface TransformerInterface {

    /**
     * A (potentially transformed) representation of the class. This can be the original class data
     * if no transformations are needed.
     *
     * @param loaderName the name of the loader
     * @param classLoader the class loader
     * @param className the class name to load
     * @param classfileBuffer - the input byte buffer in class file format
     * @return array containing the result of the transformation
     */
    byte[] apply(String loaderName, ClassLoader classLoader, String className,
                    byte[] classfileBuffer);

}
