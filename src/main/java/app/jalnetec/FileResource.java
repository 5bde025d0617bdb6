/*
 * Wraps a File for Glide through SimpleResource, which holds the object as given.
 */
package app.jalnetec;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;

public class FileResource extends SimpleResource<File> {

    public FileResource(@NonNull File data) {
        super(data);
    }
}
