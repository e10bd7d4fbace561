/*
 * Runtime annotation for classes that carries a single string value, readable by reflection while
 * the app runs.
 */
package cn.soldalix.groups.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface FragmentName {
    String value();
}
