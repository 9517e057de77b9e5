package com.obdenix.spirit.web.um.cache;

import java.io.IOException;

/**
 * An exception thrown by {@link Loader} to signal that desired data is not found.
 * 
 */
public class DataNotFoundException extends IOException {
    /**
     * Constructs an <code>DataNotFoundException</code> with detail message "Data not found".
     */
    public DataNotFoundException() {
        // Extends IOException, so a handler that must tell missing data from other I/O errors has
        // to catch this type before IOException.
        super("Data not found");
    }

    /**
     * Constructs an <code>DataNotFoundException</code> with the specified detail message. The detail message
     * is stored in the exception and can be retrieved by the {@link Throwable#getMessage()} method.
     * 
     * @param message
     *            The detail message
     */
    public DataNotFoundException(String message) {
        super(message);
    }
}
