/*
 * Stand-in for Play services' source annotation of the same name (in no served library): it marks
 * a method whose result may or may not be ignored, and does nothing at run time.
 */
package com.google.errorprone.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ResultIgnorabilityUnspecified {
}
