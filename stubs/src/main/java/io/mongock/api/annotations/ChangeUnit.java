// Stand-in for the base framework: marks a class as a change unit, ordered by order.
package io.mongock.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ChangeUnit {

  String id();

  String order();

  // Blank takes the configured default author
  String author() default "";

  boolean failFast() default true;
}
