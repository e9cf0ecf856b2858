// Stand-in for the uni-app runtime's annotation that marks a native module method the page may
// call (the runtime is a host program that no registry serves).
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the runtime calls the method on the main thread. */
    boolean uiThread() default true;
}
