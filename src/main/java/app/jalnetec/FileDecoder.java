package app.jalnetec;

import androidx.annotation.NonNull;

import X3.i_2;
import X3.k_2;

import Z3.v_2;

import java.io.File;

public class FileDecoder implements k_2<File, File> {

    /**
     * Accepts every source, whatever the options, so this decoder never declines a File.
     */
    @Override
    public boolean b(@NonNull File source, @NonNull i_2 options) {
        return true;
    }

    @Override
    public v_2<File> a(@NonNull File source, int width, int height, @NonNull i_2 options) {
        return new FileResource(source);
    }
}
