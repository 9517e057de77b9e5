package com.obdenix.spirit.web.um.cache;

import java.io.IOException;

/**
 * The {@code Loader<K,D>} interface describes a resource for downloading data. The underlying logic of the {@code Loader} is the method
 * {@code load}, which polls. The interface also handles the member {@code shutdown} which cleans the resources upon the loader disposal.
 * 
 */
public interface Loader<K, D> {
    /**
     * Polls the source for the data.
     * 
     * @param key
     *            The key value.
     * @return Data loaded from the endpoint source.
     * @throws DataNotFoundException
     *             The desired data were not found at the source. This is not necessarily an error, and can be caused by a removed data,
     *             invalid or nonexistent key value.
     * @throws IOException
     *             An error occured while acquiring the data.
     */
    D load(K key) throws DataNotFoundException, IOException;

    /**
     * Closes the resources held by the loader.
     */
    void shutdown();
}
