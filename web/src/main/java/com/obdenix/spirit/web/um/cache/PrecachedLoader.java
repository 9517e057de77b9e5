package com.obdenix.spirit.web.um.cache;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A {@link CachedLoader} which performs periodic cache precaching.
 *
 */
public class PrecachedLoader<K, D> implements CachedLoader<K, D> {
    /**
     * Simple interface for representing the type handling the precaching operations.
     */
    public static interface PrecacheHandler<K, D> {
        /**
         * Performs the precache loading operation. It is constructed in such way, that it makes suitable to invoke the {@link Loader#load},
         * {@link CacheManager#getCache} and {@link Cache#save} methods. Implementations are also advised to acquire the appropriate locks
         * to the caches to ensure the consistency in cases where several threads execute the method, though it is generally more simple
         * to write single-threaded implementation.
         * 
         * @param loader
         *            The input data loader.
         * @param cacheManager
         *            The target cache manager.
         * @param keys
         *            The set of key values of the caches which needs to be loaded.
         * @throws InterruptedException
         *             If the precaching is to be gracefully interrupted.
         */
        public void loadAll(Loader<? super K, ? extends D> loader, CacheManager<K, ? extends Cache<D>> cacheManager, Collection<? extends K> keys)
                throws InterruptedException;
    }

    private Loader<? super K, ? extends D> loader;
    private CacheManager<K, ? extends Cache<D>> cacheManager;
    private CachedLoader<K, D> cachedLoader;

    /**
     * The precache handler.
     */
    private PrecacheHandler<K, D> precacheHandler;
    /**
     * Scheduled executor used for periodic task.
     */
    private ScheduledExecutorService executor;

    /**
     * Constructs a new PrecachedLoader which precaches the caches according to the {@code precacheHandler}. The precaching is performed on a target medium, where the {@code loader} is the data input medium and the {@code cacheManager} handles the target medium.
     * 
     * @param loader
     *            The input data loader.
     * @param cacheManager
     *            The target cache manager.
     * @param precacheHandler
     *            The handler responsible for loading the data. If {@code null}, the default handler is used.
     * @param keys
     *            The keys to be precached. If {@code null}, empty collection is assumed.
     * @param interval
     *            The time interval between two precachings (in hours); {@code 0} precaches once, without repeating.
     *            Negative values are taken as {@code 0}.
     * @throws NullPointerException
     *             if the {@code loader} is {@code null}.
     */
    public PrecachedLoader(Loader<? super K, ? extends D> loader, CacheManager<K, ? extends Cache<D>> cacheManager,
            PrecacheHandler<K, D> precacheHandler, Collection<? extends K> keys, long interval) {
        if (loader == null) {
            throw new NullPointerException("Loader cannot be null");
        }
        // Basic initialization
        this.loader = loader;
        this.cacheManager = cacheManager;
        // Built over the same loader and cache manager, so load and liveLoad read and write the
        // caches that the periodic precache pass fills.
        this.cachedLoader = new SimpleCachedLoader<K, D>(this.loader, this.cacheManager);
        // Default handler
        if (precacheHandler == null) {
            precacheHandler = new PrecacheHandler<K, D>() {
                @Override
                public void loadAll(Loader<? super K, ? extends D> loader, CacheManager<K, ? extends Cache<D>> cacheManager, Collection<? extends K> keys)
                        throws InterruptedException {
                    for (K key : keys) {// For each cached object
                        int tryCount = 3;// Try 3 times
                        do {
                            // Sleeps 10 seconds before every attempt, including the first. A pass
                            // over 360 keys with no retries takes at least an hour. Sleeping also
                            // lets shutdownNow's interrupt end the pass.
                            Thread.sleep(10000);// Pause before each attempt
                            try {
                                D data = loader.load(key);
                                cacheManager.getCache(key).save(data);
                                // Setting tryCount to 0 ends the retry loop for this key.
                                tryCount = 0;// Break the loop
                            } catch (DataNotFoundException dnfe) {
                                // Missing data not equals error
                                System.err.println(dnfe);
                                // Missing data is logged and not retried.
                                tryCount = 0;
                            } catch (InterruptedIOException iioe) {
                                // InterruptedIOException is a subclass of IOException, so this
                                // catch must stay before the IOException one. Otherwise an
                                // interrupt would be retried instead of ending the pass.
                                throw new InterruptedException();
                            } catch (IOException ioe) {
                                // Other I/O error, retry
                                System.err.println(ioe);
                                // At most three attempts per key. After the third failure the key
                                // is skipped and the pass moves on.
                                if (--tryCount <= 0) {
                                    System.err.println("Loading " + key + " failed");
                                }
                            }
                        } while (tryCount > 0);
                    }
                };
            };
        }
        this.precacheHandler = precacheHandler;
        if (keys == null) {
            keys = new HashSet<K>();
        }
        // Per the CacheManager contract, getCache creates a missing cache. This registers the keys
        // up front, so they can appear in getKeys, which each pass iterates.
        for (K key : keys) {
            this.cacheManager.getCache(key);
        }
        // sanitize the repeatence interval
        if (interval < 0) {
            interval = 0;
        }
        // Create the precaching executor
        executor = Executors.newSingleThreadScheduledExecutor(new WorkerThreadFactory());
        Runnable precache = new Runnable() {
            @Override
            public void run() {
                try {
                    // Keys are read from the cache manager on every run, not taken from the
                    // constructor argument.
                    PrecachedLoader.this.precacheHandler.loadAll(PrecachedLoader.this.loader, PrecachedLoader.this.cacheManager, PrecachedLoader.this.cacheManager.getKeys());
                } catch (InterruptedException ie) {
                    System.err.println(new Date() + " - Precaching interrupted");
                    // Restores the interrupt flag so the executor's worker thread still sees it.
                    Thread.currentThread().interrupt();
                }
            }
        };
        if (interval > 0) {
            executor.scheduleAtFixedRate(precache, 0, interval, TimeUnit.HOURS);
        } else {
            // A fixed rate needs a positive period: an interval of 0 precaches once.
            executor.schedule(precache, 0, TimeUnit.HOURS);
        }
    }

    @Override
    public D load(K key) throws DataNotFoundException, IOException {
        return cachedLoader.load(key);
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts a running pass. The loop below waits for it to finish, ignoring
        // interrupts, so the loaders are not shut down while a pass still uses them.
        executor.shutdownNow();
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(60, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                // keep waiting until the executor terminates
            }
        }
        // The SimpleCachedLoader wraps this same loader, so loader.shutdown runs twice. Loader
        // implementations must tolerate a repeated shutdown.
        cachedLoader.shutdown();
        loader.shutdown();
    }

    @Override
    public D liveLoad(K key) throws DataNotFoundException, IOException {
        return cachedLoader.liveLoad(key);
    }

    /**
     * Makes the precaching worker threads: daemon threads, so a pending precache does not keep
     * the JVM alive.
     */
    private static class WorkerThreadFactory implements java.util.concurrent.ThreadFactory {
        private static final java.util.concurrent.atomic.AtomicInteger COUNT = new java.util.concurrent.atomic.AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PrecachedLoader-worker-" + COUNT.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
