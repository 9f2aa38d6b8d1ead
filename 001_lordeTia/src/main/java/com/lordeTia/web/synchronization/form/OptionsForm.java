package com.lordeTia.web.synchronization.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The options of a synchronization's settings form.
 */
public class OptionsForm {
    private List<OptionForm> options = new ArrayList<>();

    public List<OptionForm> getOptions() {
        return options;
    }

    public void setOptions(List<OptionForm> options) {
        this.options = options;
    }

    /**
     * The value of the first option with the key, or null when there is none.
     */
    public String findValueByKey(String key) {
        for (OptionForm option : options) {
            if (Objects.equals(option.getKey(), key)) {
                return option.getValue();
            }
        }
        return null;
    }
}
