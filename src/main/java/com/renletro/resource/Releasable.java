package com.renletro.resource;

/**
 * A value that frees what it holds when LruCache evicts it.
 */
public interface Releasable {
    void release();
}
