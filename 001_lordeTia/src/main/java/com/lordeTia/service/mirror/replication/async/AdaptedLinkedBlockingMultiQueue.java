/*
 * Presents a multi-subqueue blocking queue as a plain BlockingQueue so a thread pool can use it,
 * routing each inserted or removed element to the subqueue keyed by its sync id.
 * getCurrentSubQueue casts the element to TopMostRunnable and looks up the subqueue for its sync
 * id. addSubQueue and removeSubQueue keep a key set in step with the registered subqueues, and
 * clear walks that set. Bulk, contains, iteration and array methods throw instead of working.
 */
package com.lordeTia.service.mirror.replication.async;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.replication.async.task_decorator.TopMostRunnable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lbmq.LinkedBlockingMultiQueue;

/**
 * Adapter for LinkedBlockingMultiQueue, so it can be used with spring task executor infrastructure.
 * Elements are routed to the subqueue registered for their sync id.
 */
public class AdaptedLinkedBlockingMultiQueue<E> extends LinkedBlockingMultiQueue<Long, E> implements BlockingQueue<E> {

    private static final int INITIAL_CAPACITY = 10;

    /**
     * A concurrent set lets keys be added or removed while clear iterates; 10 is only its initial
     * capacity.
     */
    private final Set<Long> keys = ConcurrentHashMap.newKeySet(INITIAL_CAPACITY);

    public AdaptedLinkedBlockingMultiQueue() {
    }

    public AdaptedLinkedBlockingMultiQueue(SubQueueSelection<Long, E> subQueueSelection) {
        super(subQueueSelection);
    }

    /**
     * Anything that is not a TopMostRunnable fails here with ClassCastException, on remove as well
     * as on insert.
     */
    private SubQueue getCurrentSubQueue(Object e) {
        Long syncId = ((TopMostRunnable) e).getSyncId();
        return getSubQueue(syncId);
    }

    @Override
    public SubQueue addSubQueue(Long key, int priority) {
        keys.add(key);
        return super.addSubQueue(key, priority);
    }

    @Override
    public SubQueue removeSubQueue(Long key) {
        keys.remove(key);
        return super.removeSubQueue(key);
    }

    @Override
    public boolean add(E e) {
        return getCurrentSubQueue(e).add(e);
    }

    @Override
    public boolean offer(E e) {
        return getCurrentSubQueue(e).offer(e);
    }

    @Override
    public void put(E e) throws InterruptedException {
        getCurrentSubQueue(e).put(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return getCurrentSubQueue(e).offer(e, timeout, unit);
    }

    @Override
    public int remainingCapacity() {
        // Always 0, whatever the subqueues currently hold.
        return 0;
    }

    @Override
    public boolean remove(Object o) {
        return getCurrentSubQueue(o).remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new LordeTiaException("Not implemented.");
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new LordeTiaException("Not implemented.");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new LordeTiaException("Not implemented.");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new LordeTiaException("Not implemented.");
    }

    @Override
    public void clear() {
        // Subqueues are cleared one after another, not atomically, so elements offered meanwhile
        // to an already-cleared subqueue remain.
        for (Long key : this.keys) {
            this.getSubQueue(key).clear();
        }
    }

    @Override
    public int size() {
        return this.totalSize();
    }

    @Override
    public boolean contains(Object o) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public Iterator<E> iterator() {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public Object[] toArray() {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public <T> T[] toArray(T[] a) {
        throw new RuntimeException("Not implemented.");
    }
}
