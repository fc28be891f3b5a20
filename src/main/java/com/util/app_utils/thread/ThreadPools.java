package com.util.app_utils.thread;

import com.util.app_utils.guava.Supplier;
import com.util.app_utils.guava.Suppliers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {

    /** One cached pool for I/O work, made on first use. */
    public static final Supplier<ExecutorService> IO_THREAD_POOL = Suppliers.memoize(Executors::newCachedThreadPool);

    private ThreadPools() {}
}
