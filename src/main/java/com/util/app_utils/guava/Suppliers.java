/*
 * Wraps Guava's memoizing and synchronizing suppliers, and adapts each result through a method
 * reference to this package's Supplier type.
 */
package com.util.app_utils.guava;

/**
 * Hands on to Guava's Suppliers.
 */
public final class Suppliers {

    private Suppliers() {}

    public static <T> Supplier<T> memoize(Supplier<T> delegate) {
        return com.google.common.base.Suppliers.memoize(delegate)::get;
    }

    public static <T> Supplier<T> synchronizedSupplier(Supplier<T> delegate) {
        return com.google.common.base.Suppliers.synchronizedSupplier(delegate)::get;
    }
}
