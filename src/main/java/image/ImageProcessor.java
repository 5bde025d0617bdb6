package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateFormat;

import app.image.ImageUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

public class ImageProcessor {

    /// 共通処理
    /**
     * image情報の生成
     * @param format 画像フォーマット
     * @return 画像情報MAP
     */
    private WritableMap createImageMap(Context context, Bitmap.CompressFormat format, String imagePath) throws IOException {
        Bitmap bmp = ImageUtils.loadBitmap(context, Uri.parse(imagePath));

        WritableMap map = Arguments.createMap();
        map.putString("uri", imagePath);
        map.putInt("width", bmp.getWidth());
        map.putInt("height", bmp.getHeight());
        // The enum name is lower-cased, so JPEG is reported as "jpeg".
        map.putString("imageType", format.name().toLowerCase());
        return map;
    }

    /**
     * trim情報の生成
     * @param format 画像フォーマット
     * @return 画像情報MAP
     */
    private WritableMap createTrimMap(Bitmap.CompressFormat format, String imagePath) {
        WritableMap map = Arguments.createMap();
        map.putString("uri", imagePath);
        map.putString("imageType", format.name().toLowerCase());
        return map;
    }

    /**
     * Builds, but does not create, the output file: message/image under getFilesDir, with the
     * format's enum name as extension, for example ".PNG".
     */
    private File createOutputFile(Context context, Bitmap.CompressFormat format, int index) throws Exception {
        if(context == null) throw new Exception("context nothing.");

        File messageDir = new File(context.getFilesDir().getAbsolutePath() + "/message/image");
        // The index and a random UUID are appended, so no two outputs share a name, for example
        // "..._0_<uuid>".
        String fileName = DateFormat
                .format("yyyyMMdd_HHmmssmm", Calendar.getInstance())
                .toString() + "_" + index + "_" + UUID.randomUUID().toString();

        // mkdirs returns false when the directory already exists, so isDirectory keeps that case
        // from being treated as an error.
        if (! (messageDir.mkdirs() || messageDir.isDirectory())) {
            throw new Exception("messageDir.mkdirs() error");
        }

        File file = new File(messageDir, fileName + "." + format.toString());
        return file;
    }

    /**
     * 画像リサイズ
     * @param imagePathArray 画像Pathリスト
     * @return 包含Map(uri, width, heifht, imageType)
     */
    public WritableArray resizeImages(Context context, ReadableArray imagePathArray) throws Exception {
        if(context == null) throw new Exception("context nothing.");

        // A null or empty array is rejected before any image is loaded.
        if(imagePathArray == null || imagePathArray.size() < 1) throw new FileNotFoundException("No Image Path.");

        WritableArray retArray = Arguments.createArray();
        for(int idx=0; idx<imagePathArray.size(); idx++) {

            //画像Path取得
            String imagePath = imagePathArray.getString(idx);
            // Paths are checked one by one inside the loop, so an empty entry at a later index
            // fails only after earlier entries were processed.
            if (imagePath == null || imagePath.length() < 1) throw new FileNotFoundException("Image Path is empty.");

            //画像読み込み
            Uri imagePathUri = Uri.parse(imagePath);
            Bitmap srcBmp = ImageUtils.loadBitmap(context, imagePathUri);
            Bitmap.CompressFormat dstFormat = ImageUtils.getCompressFormat(context, imagePathUri);
            // Without a format there is no extension for the output name, so the call aborts.
            if (dstFormat == null) throw new Exception("CompressFormat get failed");

            //ファイル名生成
            File dstFile = createOutputFile(context, dstFormat, idx);

            //リサイズ実行
            if (!ImageUtils.compressUnderLimit(srcBmp, dstFormat, dstFile))
                throw new Exception("Resize image failed");

            //戻り値用Arrayにmap生成実行
            WritableMap imageMap = createImageMap(context, dstFormat, "file://" + dstFile.getPath());
            // Maps keep the input order, one per path; a false return from ImageUtils or any other
            // failure aborts the whole batch, and maps collected so far are not returned.
            retArray.pushMap(imageMap);
        }
        return retArray;
    }

    /**
     * 画像トリミング
     * @param imagePath 画像Path
     * @return 包含Map(uri, imageType)
     */
    public WritableMap trimImage(Context context, String imagePath) throws Exception {
        if(context == null) throw new Exception("context nothing.");

        if(imagePath == null || imagePath.length() < 1) throw new FileNotFoundException("Image Path is failed.");

        //画像読み込み
        Uri imagePathUri = Uri.parse(imagePath);
        Bitmap srcBmp = ImageUtils.loadBitmap(context, imagePathUri);
        Bitmap.CompressFormat dstFormat = ImageUtils.getCompressFormat(context, imagePathUri);
        if (dstFormat == null) throw new Exception("CompressFormat get failed");

        //ファイル名生成
        File dstFile = createOutputFile(context, dstFormat, 0);

        //トリミング実行
        if (!ImageUtils.saveThumbnail(srcBmp, dstFormat, dstFile))
            throw new Exception("Trim image failed");

        //戻り値用Mapの生成
        WritableMap imageMap = createTrimMap(dstFormat,"file://" + dstFile.getPath());
        // Unlike resizeImages, the output is not decoded again, so no width or height are
        // reported, and the file name always uses index 0.
        return imageMap;

    }
}
