package com.lordeTia.restart;

import java.util.List;

/**
 * Refresh property source in the ConfigurableEnvironment.
 */
interface PropertySourceRefresher {

    /**
     * Reloads values for the given keys into the environment used by beans created afterwards.
     */
    void refreshPropertySource(List<String> properties);
}
