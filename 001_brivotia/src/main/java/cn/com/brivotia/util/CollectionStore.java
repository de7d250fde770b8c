package cn.com.brivotia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A simple collection backed store.
 */
public class CollectionStore
    implements Store
{
    private Collection _local;

    /**
     * Basic constructor.
     *
     * @param collection - initial contents for the store, this is copied.
     */
    public CollectionStore(
        Collection      collection)
    {
        // Copied so later changes to the caller's collection do not reach the store.
        _local = new ArrayList(collection);
    }

    /**
     * Return the match for the passed in selector.
     *
     * @return a Collection of objects matching the selector.
     */
    public Collection getMatches(
        Selector      selector)
    {
        // A null selector matches everything; a fresh list is returned either way, so callers may
        // modify it.
        if (selector == null)
        {
            return new ArrayList(_local);
        }
        else
        {
            List col = new ArrayList();

            for (Iterator it = _local.iterator(); it.hasNext();)
            {
                Object obj = it.next();

                if (selector.match(obj))
                {
                    col.add(obj);
                }
            }

            return col;
        }
    }
}
