package com.obdenix.spirit.web.um.cache;

import java.io.IOException;

/**
 * A basic synchronous implementation of the {@link CachedLoader} interface.
 *
 */
public class SimpleCachedLoader<K, D> implements CachedLoader<K, D> {
    /**
     * The {@code Loader} which is used by the {@code CachedLoader} to download the data.
     */
    private Loader<? super K, ? extends D> loader;
    /**
     * The {@code CacheManager} which is used by the {@code CachedLoader} to store the data.
     */
    private CacheManager<? super K, ? extends Cache<D>> cacheManager;

    /**
     * Creates the {@code SimpleCachedLoader}, which uses a {@code loader} to download the data and possibly working with a {@code cacheManager} caches to store the data.
     * 
     * @param loader
     *            The {@code Loader} for downloading the data.
     * @param cacheManager
     *            The {@code CacheManager} managing the polled data.
     */
    public SimpleCachedLoader(Loader<? super K, ? extends D> loader, CacheManager<? super K, ? extends Cache<D>> cacheManager) {
        if (loader == null) {
            throw new NullPointerException("Loader cannot be null");
        }
        this.loader = loader;
        this.cacheManager = cacheManager;
    }

    /**
     * Downloads the priviously cached data or stores the data to the cache if they are not found in the cache.
     */
    @Override
    public D load(K key) throws DataNotFoundException, IOException {
        // Obtain the cache
        Cache<D> cache = cacheManager.getCache(key);
        // First reading
        cache.getReadLock().lock();
        // Any IOException from the cache read, not only CacheMissException, falls through to the
        // reload path.
        try {
            return cache.load();
        } catch (IOException clioe1) {
            // Data was not found in the cache or cache is expired and need to be updated
            // Switch to write mode
            cache.getReadLock().unlock();
            cache.getWriteLock().lock();
            try {
                // Second read, may be necessary, because some other manager can have read the
                // cache and write a new version while we were waiting for write lock
                return cache.load();
            } catch (IOException clioe2) {
                // Data was really not found in the cache
                D data = loader.load(key);
                try {
                    cache.save(data);
                } catch (IOException csioe) {
                    // Saving failed; the loaded data is still returned
                    System.err.println(csioe);
                }
                return data;
            } finally {
                // Again restore the reading mode
                cache.getReadLock().lock();
                cache.getWriteLock().unlock();
            }
        } finally {
            cache.getReadLock().unlock();
        }
    }

    @Override
    public void shutdown() {
        loader.shutdown();
    }

    /**
     * Downloads the data and stores them to the cache without additional checks.
     */
    @Override
    public D liveLoad(K key) throws DataNotFoundException, IOException {
        // Data always needs to be downloaded
        D data = loader.load(key);
        // Store the data to the cache
        try {
            // A failed save is only logged; the freshly loaded data is still returned.
            cacheManager.getCache(key).save(data);
        } catch (IOException ioe) {
            // Log the problem too
            System.err.println(ioe);
        }
        return data;
    }
}
