/*
 * Stand-in for the Fyber SDK's entry point: only the executor that runs the configuration
 * requests, one at a time, off the calling thread.
 */
package com.fyber;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Fyber {
    private static final Configs CONFIGS = new Configs();

    public static Configs getConfigs() {
        return CONFIGS;
    }

    public static final class Configs extends ThreadPoolExecutor {
        Configs() {
            super(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "FyberConfigs");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }

        public boolean isReady() {
            return !isShutdown();
        }
    }
}
