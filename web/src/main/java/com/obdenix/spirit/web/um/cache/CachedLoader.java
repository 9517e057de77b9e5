package com.obdenix.spirit.web.um.cache;

import java.io.IOException;

/**
 * The {@code CachedLoader} interface extends the {@code Loader} interface by two
 * features: the {@code load} operation is cached and there is also a non-cached {@code liveLoad}
 * operation.
 * 
 */
public interface CachedLoader<K, D> extends Loader<K, D> {
    /**
     * Performs the operation of loading data without polling the cache.
     * 
     * @param key
     *            The key value.
     * @return Data loaded from the endpoint source.
     * @throws DataNotFoundException
     *             If the data item was not found by the underlying loader.
     * @throws IOException
     *             If an error occurred while acquiring the data.
     */
    D liveLoad(K key) throws DataNotFoundException, IOException;
}
