/*
 * Keeps one lazily created instance per class, built through that class's no-arg constructor, so
 * repeated getInjectLogic calls with the same class return the same object.
 */
package com.ctrip.fx.ubt.missile.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingletonFactory
{
    private static final Map<Class<?>, Object> singletonMap = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getInjectLogic(Class<T> clazz)
    {
        Object instance = singletonMap.get(clazz);
        if (instance == null)
        {
            synchronized (singletonMap)
            {
                // Checks again under the lock, so a thread that waited here uses the instance
                // another thread just stored instead of creating a second one.
                instance = singletonMap.get(clazz);
                if (instance == null)
                {
                    try
                    {
                        // If construction throws, the exception is dropped, nothing is cached and
                        // null is returned; a later call tries again.
                        instance = clazz.newInstance();
                        singletonMap.put(clazz, instance);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        return (T) instance;
    }
}
