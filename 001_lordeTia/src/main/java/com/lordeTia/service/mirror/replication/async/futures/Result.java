/*
 * Wraps the ordered list of custom futures built by FutureBuilder and exposes their
 * CompletableFutures by position. The type parameters name the value types of the first and last
 * futures, and get takes the wanted type from its caller.
 */
package com.lordeTia.service.mirror.replication.async.futures;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Result<T, U>
{
    private final List<FutureBuilder.CustomCompletableFuture> completableFutures;

    public Result(List<FutureBuilder.CustomCompletableFuture> completableFutures)
    {
        this.completableFutures = completableFutures;
    }

    public CompletableFuture<T> getFirst()
    {
        // List.getFirst and getLast throw NoSuchElementException when the list is empty.
        return completableFutures.getFirst().getCompletableFuture();
    }

    public CompletableFuture<U> getLast()
    {
        return completableFutures.getLast().getCompletableFuture();
    }

    public <V> CompletableFuture<V> get(int i, Class<V> vClass)
    {
        return completableFutures.get(i).getCompletableFuture();
    }

    public int getCount()
    {
        return completableFutures.size();
    }

    public List<FutureBuilder.CustomCompletableFuture> getAll()
    {
        return completableFutures;
    }
}
