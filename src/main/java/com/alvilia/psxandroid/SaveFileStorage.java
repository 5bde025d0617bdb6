/*
 * Keeps the page's single save file under the app's files folder. save replaces its whole content
 * with UTF-8 text, load reads it back and delete removes it. Each call opens the file afresh, so
 * no content is held between calls.
 */
package com.alvilia.psxandroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The page's one save file, in the app's files. */
public class SaveFileStorage {

    private final File file;

    public SaveFileStorage(Context context) {
        this.file = new File(context.getFilesDir(), "savefile");
    }

    public boolean save(String data) {
        // FileOutputStream empties the file before writing, so each save replaces the text, and a
        // failed write, such as save(null) throwing inside the try and returning false, leaves the
        // file empty.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The saved text, "" when there is none. */
    public String load() {
        try {
            // A missing file and a saved empty string both give "", so callers cannot tell them
            // apart; a read error also gives "".
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    public void delete() {
        // The result of delete is ignored, and deleting a file that does not exist does nothing.
        file.delete();
    }
}
