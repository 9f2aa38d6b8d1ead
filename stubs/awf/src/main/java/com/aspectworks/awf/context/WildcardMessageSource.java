/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.context;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * One message source over several property bundles. A basename may hold wildcards (e.g.
 * {@code classpath*:i18n/*-messages}): it stands for every bundle whose files match it, the
 * locale suffix ({@code _en}, {@code _de_AT}) and {@code .properties} taken off. Basenames without
 * wildcards are used as they are. Earlier basenames win over later ones.
 */
public class WildcardMessageSource extends ReloadableResourceBundleMessageSource {

    private static final String PROPERTIES_SUFFIX = ".properties";

    private static final Pattern LOCALE_SUFFIX = Pattern.compile("^(.+?)_([a-z]{2})(_[A-Z]{2}|_\\d{3})?(_\\w+)?$");

    private static final Set<String> LANGUAGES = Set.of(Locale.getISOLanguages());

    private ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

    private volatile Set<String> expandedBasenames;

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        super.setResourceLoader(resourceLoader);
        this.resourcePatternResolver = resourceLoader instanceof ResourcePatternResolver resolver
                ? resolver : new PathMatchingResourcePatternResolver(resourceLoader);
        this.expandedBasenames = null;
    }

    @Override
    public void clearCache() {
        super.clearCache();
        this.expandedBasenames = null;
    }

    @Override
    public Set<String> getBasenameSet() {
        Set<String> result = expandedBasenames;
        if (result == null) {
            result = expand(super.getBasenameSet());
            expandedBasenames = result;
        }
        return result;
    }

    private Set<String> expand(Set<String> basenames) {
        Set<String> result = new LinkedHashSet<>();
        for (String basename : basenames) {
            if (!basename.contains("*") && !basename.contains("?")) {
                result.add(basename);
                continue;
            }
            try {
                for (Resource resource : resourcePatternResolver.getResources(basename + PROPERTIES_SUFFIX)) {
                    String location = resource.getURL().toString();
                    String withoutSuffix = location.substring(0, location.length() - PROPERTIES_SUFFIX.length());
                    int slash = withoutSuffix.lastIndexOf('/');
                    Matcher matcher = LOCALE_SUFFIX.matcher(withoutSuffix.substring(slash + 1));
                    String name = matcher.matches() && LANGUAGES.contains(matcher.group(2))
                            ? matcher.group(1) : withoutSuffix.substring(slash + 1);
                    result.add(withoutSuffix.substring(0, slash + 1) + name);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot resolve message bundles '" + basename + "'", e);
            }
        }
        return result;
    }
}
