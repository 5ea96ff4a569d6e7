// Stand-in for the base framework: documents that a class is not thread safe.
package io.mongock.utils.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
public @interface NotThreadSafe {
}
