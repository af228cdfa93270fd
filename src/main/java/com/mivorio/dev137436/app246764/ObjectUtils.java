/*
 * Null-safe equality in which two nulls count as equal.
 */
package com.mivorio.dev137436.app246764;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
