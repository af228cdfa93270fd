/*
 * Abstract ContentProvider base that keeps a per-thread Boolean in a ThreadLocal.
 */
package com.mivorio.dev137436.app246764;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider 
{

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();


}
