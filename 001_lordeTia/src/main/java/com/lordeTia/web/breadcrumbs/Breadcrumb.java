/*
 * Runtime annotation on controller classes or handler methods that describes one breadcrumb step.
 * It names the providers that resolve the step's parent and build its entry, plus the parent
 * reference, URL and message key.
 */
package com.lordeTia.web.breadcrumbs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Breadcrumb {
	Class<? extends ParentProvider> parentProvider() default DefaultParentProvider.class;
	
	Class<?>[] parent() default {};	
	String parentMethod() default "";
	
	Class<? extends BreadcrumbProvider> urlProvider() default UrlBreadcrumbProvider.class;
	String url() default "";
	
	String key() default "";
	String[] keyArgs() default {};
}
