// Stand-in: lbmq.Distribution is in no lbmq release; written from its caller LordeTiaThreadPoolTaskExecutorImpl.
package lbmq;

/**
 * How the take turns of a {@link LinkedBlockingMultiQueue} are shared among its priority groups that have elements
 * waiting. Ranked from the highest priority (the smallest number) down, the first such group gets {@code weights[0]}
 * turns of every round, the second {@code weights[1]}, and so on; groups past the end of the weights get the last
 * weight each. For example, weights 4, 2, 1 give a busy high-priority synchronization 4 of every 7 tasks taken while
 * two lower ones are busy too, instead of starving them.
 */
public class Distribution {

    private final int[] weights;

    public Distribution(int... weights) {
        if (weights.length == 0) {
            throw new IllegalArgumentException("At least one weight is required.");
        }
        for (int weight : weights) {
            if (weight < 1) {
                throw new IllegalArgumentException("Weights must be positive: " + weight);
            }
        }
        this.weights = weights.clone();
    }

    /**
     * @param rank 0 for the group with the highest priority among those with elements waiting
     */
    int weight(int rank) {
        return weights[Math.min(rank, weights.length - 1)];
    }
}
