/*
 * Bundles three functions that describe how to select and shape lines of a log: a predicate for
 * the first line, a predicate for the last line, and a per-line transformation. The two-argument
 * constructor supplies the identity function, so lines pass through unchanged. The class holds no
 * scanning logic; the code that reads the log applies these functions.
 */
package com.lordeTia.service.mirror.logger;

import java.util.function.Function;
import java.util.function.Predicate;

public class Filter {

    private final Predicate<String> firstLineMatcher;
    private final Predicate<String> lastLineMatcher;
    private final Function<String, String> lineProcessor;


    public Filter(Predicate<String> firstLineMatcher,
                  Predicate<String> lastLineMatcher) {
        this(firstLineMatcher, lastLineMatcher, line -> line);
    }

    public Filter(Predicate<String> firstLineMatcher,
                  Predicate<String> lastLineMatcher,
                  Function<String, String> lineProcessor) {

        this.firstLineMatcher = firstLineMatcher;
        this.lastLineMatcher = lastLineMatcher;
        this.lineProcessor = lineProcessor;
    }

    public Predicate<String> getFirstLineMatcher() {
        return firstLineMatcher;
    }

    public Predicate<String> getLastLineMatcher() {
        return lastLineMatcher;
    }

    public Function<String, String> getLineProcessor() {
        return lineProcessor;
    }
}
