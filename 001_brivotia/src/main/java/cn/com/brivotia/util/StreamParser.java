package cn.com.brivotia.util;

import java.util.Collection;

/**
 * Base interface for a stream parser.
 */
public interface StreamParser {
    /**
     * Read an object or null if there are no more left
     * 
     * @return the next object or null
     */
    Object read();

    /**
     * return a collection of all objects found in the stream.
     * 
     * @return a Collection - possibly empty.
     */
    Collection readAll();
}
