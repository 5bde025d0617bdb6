package com.alvilia.psxandroid;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The page's voice messages: records the microphone to one file in the app's cache (AAC in MPEG-4),
 * gives the recording as Base64, and plays that file (which the page may also fill).
 */
public class AudioController {

    private final File directory;
    private MediaRecorder recorder;
    private MediaPlayer player;

    public AudioController(Activity activity) {
        this.directory = new File(activity.getCacheDir(), "voice");
    }

    public String getDirectoryPath() {
        return directory.getPath();
    }

    public String getFilePath() {
        return new File(directory, "voice.m4a").getPath();
    }

    public boolean startRecording(MediaRecorder.OnErrorListener errorListener) throws IOException {
        if (!directory.mkdirs() && !directory.isDirectory()) {
            return false;
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(getFilePath());
        recorder.setOnErrorListener(errorListener);
        recorder.prepare();
        recorder.start();
        return true;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public boolean stopRecording() {
        if (recorder == null) {
            return false;
        }
        try {
            recorder.stop();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    /** The recording as Base64 (no line breaks), or null if there is none. */
    public String getRecordedData() {
        File file = new File(getFilePath());
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return Base64.encodeToString(data, 0, read, Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean startPlaying(MediaPlayer.OnCompletionListener completionListener) {
        stopPlaying();
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(getFilePath());
            player.setOnCompletionListener(completionListener);
            player.prepare();
            player.start();
            return true;
        } catch (IOException | RuntimeException e) {
            release();
            return false;
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Stops the playback; true if one was running. */
    public boolean stopPlaying() {
        if (player == null || !player.isPlaying()) {
            return false;
        }
        player.stop();
        return true;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The file's length in milliseconds, 0 if it does not play. */
    public int getDuration() {
        MediaPlayer probe = new MediaPlayer();
        try {
            probe.setDataSource(getFilePath());
            probe.prepare();
            return probe.getDuration();
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            probe.release();
        }
    }
}
