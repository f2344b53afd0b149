// Stand-in for LitePal's org.litepal.annotation.Column (no registry serves LitePal): marks a model
// field's column as NOT NULL and/or UNIQUE in the table the stand-in creates.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * LitePal's own Column also has defaultValue and ignore; this stub offers neither.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * False adds NOT NULL to the column.
     */
    boolean nullable() default true;

    /**
     * True adds UNIQUE to the column.
     */
    boolean unique() default false;
}
