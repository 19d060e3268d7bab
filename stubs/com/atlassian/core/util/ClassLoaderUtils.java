// Stand-in for the outside core utility library: only the members this suite calls, on the JDK class loaders.
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Finds a resource by classpath path: through the thread's context class loader first, then the caller's class. */
public class ClassLoaderUtils
{
    public static URL getResource(String resourceName, Class<?> callingClass)
    {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        URL url = context == null ? null : context.getResource(resourceName);
        if (url == null && callingClass.getClassLoader() != null)
        {
            url = callingClass.getClassLoader().getResource(resourceName);
        }
        return url;
    }

    /** Null when there is no such resource. */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass)
    {
        URL url = getResource(resourceName, callingClass);
        try
        {
            return url == null ? null : url.openStream();
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
