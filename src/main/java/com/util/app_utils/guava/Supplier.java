package com.util.app_utils.guava;

/**
 * Guava's Supplier under the library's own name.
 */
public interface Supplier<T> extends com.google.common.base.Supplier<T> {
}
