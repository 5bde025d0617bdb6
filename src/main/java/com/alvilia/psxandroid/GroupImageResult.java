/*
 * Plain holder of one image's uri and id; both fields are public and null until set.
 */
package com.alvilia.psxandroid;

/** A loaded group message image: where it is and its id. */
public class GroupImageResult {
    public String uri;
    public String id;
}
