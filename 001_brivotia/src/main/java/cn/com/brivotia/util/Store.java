package cn.com.brivotia.util;

import java.util.Collection;

/**
 * A store of objects that can be queried with a selector.
 */
public interface Store
{
    /**
     * Return the objects in this store match the passed in selector.
     *
     * @return a Collection of objects matching the selector.
     */
    public Collection getMatches(Selector selector);
}
