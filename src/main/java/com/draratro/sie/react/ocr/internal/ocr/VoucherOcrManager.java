/*
 * Owns one VoucherOcr engine and sets up its trained data. initialize first makes sure the trained
 * data file exists on storage, copying it from the app assets when it is missing. It then starts
 * the engine with the directory above the trained data directory, and terminate stops the engine.
 * OcrTrainedDataEntry carries the asset name, the target directory and the file name taken from
 * the asset path.
 */
package com.draratro.sie.react.ocr.internal.ocr;

import android.content.Context;
import android.content.res.AssetManager;

import com.ralverio.voucherocr.VoucherOcr;
import com.draratro.sie.react.util.AssetUtils;
import com.draratro.sie.react.util.LogUtils;

import java.io.File;
import java.io.IOException;

public class VoucherOcrManager {

    private final Context mContext;
    private final VoucherOcr mVoucherOcr;
    private OcrTrainedDataEntry mOcrTrainedDataEntry;

    public VoucherOcrManager(Context context) {
        mContext = context;
        mVoucherOcr = new VoucherOcr();
    }

    /**
     * The entry is stored only after both the copy and the engine start succeed. An IOException
     * from the copy leaves the engine uninitialized and the old entry in place.
     */
    public void initialize(OcrTrainedDataEntry entry) throws IOException {
        prepareTrainedDataEntry(mContext, entry);
        mVoucherOcr.initialize(entry.mTrainedDataDir.getParent());
        mOcrTrainedDataEntry = entry;
    }

    public void terminate() {
        mVoucherOcr.terminate();
        mOcrTrainedDataEntry = null;
    }

    public VoucherOcr getVoucherOcr() {
        return mVoucherOcr;
    }

    private static void prepareTrainedDataEntry(final Context context,final OcrTrainedDataEntry entry) throws IOException {
        // An existing file is never overwritten, so a copy already on storage is reused on later
        // runs.
        final File trainedDataFile = new File(entry.mTrainedDataDir, entry.mFileName);
        if (!trainedDataFile.exists()) {
            if (!entry.mTrainedDataDir.exists()) {
                entry.mTrainedDataDir.mkdirs();
            }
            LogUtils.trace(null, "Copy trained data file.");
            final AssetManager assets = context.getAssets();
            AssetUtils.copyAssetToStorage(assets, entry.mAssetFileName, trainedDataFile);
        }
    }

    public static class OcrTrainedDataEntry {
        private String mAssetFileName;
        private String mFileName;
        private File mTrainedDataDir;

        public OcrTrainedDataEntry(String assetFileName, File trainedDataDir) {
            mAssetFileName = assetFileName;
            mTrainedDataDir = trainedDataDir;
            // Keeps the part after the last '/'. "eng.traineddata" gives index 0 and the whole
            // name, and "data/eng.traineddata" gives "eng.traineddata". A name ending in '/'
            // leaves mFileName null.
            int index = assetFileName.lastIndexOf('/') + 1;
            if (index >= 0 && index < assetFileName.length()) {
                mFileName = assetFileName.substring(index);
            }
        }

    }
}
