package io.mend.core.util;

/**
 * Marks a type whose name an obfuscator must keep, for example because JSON or reflection reads it
 * by name; the optional value says why.
 */
public @interface DoNotObfuscate {

    String value() default "";
}
