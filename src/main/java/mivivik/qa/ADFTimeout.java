/*
 * Runtime-retained annotation carrying one int value, readable through reflection.
 */
package mivivik.qa;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ADFTimeout {
    public abstract int value();
}
