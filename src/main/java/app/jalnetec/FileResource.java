package app.jalnetec;

import androidx.annotation.NonNull;

import f4.d_2;

import java.io.File;

/**
 * Wraps the given File unchanged; adds nothing beyond the superclass.
 */
public class FileResource extends d_2<File> {

    public FileResource(@NonNull File data) {
        super(data);
    }
}
