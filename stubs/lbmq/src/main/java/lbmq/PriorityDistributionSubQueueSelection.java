// Stand-in: lbmq.PriorityDistributionSubQueueSelection is in no lbmq release; written from its caller
// LordeTiaThreadPoolTaskExecutorImpl.
package lbmq;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the sub-queue to take from next: first a priority group, by the {@link Distribution} over the groups that have
 * elements waiting, then the next sub-queue of that group in round robin, as {@link DefaultSubQueueSelection} does.
 * Without a distribution the highest priority group with elements always wins, as with {@link DefaultSubQueueSelection}.
 * The queue calls it under its take lock.
 */
public class PriorityDistributionSubQueueSelection<K, E> implements LinkedBlockingMultiQueue.SubQueueSelection<K, E> {

    private ArrayList<LinkedBlockingMultiQueue<K, E>.PriorityGroup> priorityGroups;

    private Distribution distribution;

    /** Counts the turns taken; its place in the current round decides the group. */
    private long turn;

    public void setDistribution(Distribution distribution) {
        this.distribution = distribution;
    }

    @Override
    public void setPriorityGroups(ArrayList<LinkedBlockingMultiQueue<K, E>.PriorityGroup> priorityGroups) {
        this.priorityGroups = priorityGroups;
    }

    @Override
    public LinkedBlockingMultiQueue<K, E>.SubQueue getNext() {
        LinkedBlockingMultiQueue<K, E>.PriorityGroup group = chooseGroup();
        if (group == null) {
            return null;
        }
        turn++;
        return group.getNextSubQueue();
    }

    @Override
    public E peek() {
        LinkedBlockingMultiQueue<K, E>.PriorityGroup group = chooseGroup();
        return group != null ? group.peek() : null;
    }

    private LinkedBlockingMultiQueue<K, E>.PriorityGroup chooseGroup() {
        // priorityGroups is kept sorted by the queue, highest priority (smallest number) first
        List<LinkedBlockingMultiQueue<K, E>.PriorityGroup> waiting = new ArrayList<>(priorityGroups.size());
        for (LinkedBlockingMultiQueue<K, E>.PriorityGroup group : priorityGroups) {
            if (hasWaiting(group)) {
                if (distribution == null) {
                    return group;
                }
                waiting.add(group);
            }
        }
        if (waiting.isEmpty()) {
            return null;
        }
        long roundLength = 0;
        for (int rank = 0; rank < waiting.size(); rank++) {
            roundLength += distribution.weight(rank);
        }
        long slot = turn % roundLength;
        for (int rank = 0; rank < waiting.size(); rank++) {
            slot -= distribution.weight(rank);
            if (slot < 0) {
                return waiting.get(rank);
            }
        }
        return waiting.get(waiting.size() - 1);
    }

    private boolean hasWaiting(LinkedBlockingMultiQueue<K, E>.PriorityGroup group) {
        for (LinkedBlockingMultiQueue<K, E>.SubQueue subQueue : group.queues) {
            if (subQueue.isEnabled() && !subQueue.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
