package com.lordeTia.system.backwardsCompatibility;

import org.springframework.core.Ordered;

/**
 * Ordered lets the executor sort all beans by getOrder, lowest first, before filtering by
 * execution point.
 */
public interface BackwardsCompatibility extends Ordered {

    /**
     * Default order if the order is not defined.
     */
    int DEFAULT_ORDER = 0;

    /**
     * Whatever needs to be called to ensure backwards compatibility.
     */
    void ensure();

    /**
     * Key of property that indicates whether compatibility 'ensure' has finished.
     *
     * @return Property key containing value 'true' if this backward compatibility was already executed and is no more needed.
     */
    String getIsFinishedPropertyKey();

    /**
     * From this point this backward compatibility will be executed.
     *
     * @return Execution point of this backward compatibility.
     */
    BackwardsCompatibilityExecutionPoint getExecutionPoint();

    @Override
    default int getOrder() {
        return DEFAULT_ORDER;
    }

    /**
     * If true, task will be executed in a separate thread.
     */
    default boolean isAsync() {
        return false;
    }

    /**
     * Used in log messages. The simple class name is the default.
     */
    default String getName() {
        return this.getClass().getSimpleName();
    }

}
