/*
 * Robolectric tests that drive the bead-pattern helper as the game's JS would, reading each reply
 * as a [name, arguments...] array through JsSide. The helpers build on one another: image writes a
 * generated PNG, pick opens the system picker and answers it with that file, convert needs a
 * successful pick before converting with JSON options and returns the parsed pattern, and
 * assertSaved checks the save callback and then the album's newest image. The picked image and
 * last pattern live in static fields of CreatePaperNativeHelper, so each step depends on the calls
 * before it.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import com.cocos.game.utils.CreatePaperNativeHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CreatePaperTest {

    /**
     * Right-hand colour of the first test's image; with the COCO palette it comes out as COCO_008.
     */
    private static final int DARK = Color.rgb(17, 17, 17);

    private AppActivity activity;

    @Before
    public void startApp() throws Exception {
        // start first drains callbacks left by an earlier test, so next() sees only this test's
        // replies.
        activity = JsSide.start().get();
    }

    /** A PNG of w x h pixels, coloured by x and y, as the user's picked file. */
    private File image(int w, int h, IntBinaryOperator colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, colour.applyAsInt(x, y));
            }
        }
        File file = File.createTempFile("picked", ".png", activity.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the picker as JS does and answers it as the user would; returns the JS callback. */
    private JSONArray pick(int resultCode, File file) throws Exception {
        // The helper starts an activity for result on the launcher activity; answerPicker takes
        // that started intent and returns the result through onActivityResult.
        CreatePaperNativeHelper.openImagePicker();
        JsSide.answerPicker(activity, resultCode, file);
        return JsSide.next();
    }

    private JSONObject convert(File file, String options) throws Exception {
        assertTrue(pick(Activity.RESULT_OK, file).getBoolean(1));
        CreatePaperNativeHelper.convertSelectedImage(options);
        JSONArray result = JsSide.next();
        assertEquals("__onCreatePaperNativeConvertResult", result.getString(0));
        // The helper's message is the assertion text, so a failed conversion reports its own
        // reason; index 3 holds the pattern as a JSON string.
        assertTrue(result.getString(2), result.getBoolean(1));
        return new JSONObject(result.getString(3));
    }

    /** The album's newest row as "display name, relative path, PNG width x height". */
    private String albumEntry() throws Exception {
        try (Cursor row = JsSide.newestAlbumImage(activity);
                InputStream in = activity.getContentResolver().openInputStream(JsSide.uriOf(row))) {
            Bitmap png = BitmapFactory.decodeStream(in);
            return row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                    + " " + row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH))
                    + " " + png.getWidth() + "x" + png.getHeight();
        }
    }

    private void assertSaved(String albumEntry) throws Exception {
        // next() waits for the save callback, so the album is queried only after the save reports
        // success.
        assertEquals("[\"__onCreatePaperNativeSaveResult\",true,\"拼豆图片已保存到相册\"]", JsSide.next().toString());
        assertEquals(albumEntry, albumEntry());
    }

    @Test
    public void pickConvertAndSaveAPattern() throws Exception {
        // Two transparent rows on top; below them white on the left and dark on the right.
        File file = image(20, 10, (x, y) -> y < 2 ? Color.TRANSPARENT : x < 10 ? Color.WHITE : DARK);
        JSONObject pattern = convert(file,
                "{\"horizontalCount\":10,\"paletteName\":\"COCO\",\"mode\":\"photo\"}");

        // Worked example: 10 columns over 20 px give 2 px cells, so 10 px of height give 5 rows.
        // Row 0 covers the two transparent image rows and holds A0 cells that no count includes;
        // rows 1 to 4 each split into 5 white and 5 dark cells, giving 4 x 5 = 20 of each colour.
        assertEquals(5, pattern.getInt("rows"));
        assertEquals(10, pattern.getInt("cols"));
        JSONObject counts = pattern.getJSONObject("counts");
        assertEquals(2, counts.length());
        assertEquals(20, counts.getInt("COCO_001"));
        assertEquals(20, counts.getInt("COCO_008"));
        assertEquals("#fffefd", pattern.getJSONObject("colorMap").getString("COCO_001"));
        JSONArray slots = pattern.getJSONArray("slots");
        // Slot rows are pattern rows: row 0 column 9 is transparent, row 1 column 4 the last white
        // cell, row 4 column 5 the first dark one.
        assertEquals("A0", slots.getJSONArray(0).getString(9));
        assertEquals("COCO_001", slots.getJSONArray(1).getString(4));
        assertEquals("COCO_008", slots.getJSONArray(4).getString(5));

        // 10 columns give 28 px beads: 10 * 28 + 2 * 48 wide, 5 * 28 + 264 high.
        CreatePaperNativeHelper.saveLastResult("my pattern");
        assertSaved("my pattern.png Pictures/PinDou 376x404");
    }

    @Test
    public void convertAndSaveNeedAPickedDecodableImage() throws Exception {
        // As in a fresh app process: nothing picked or converted yet.
        ReflectionHelpers.setStaticField(CreatePaperNativeHelper.class, "selectedImageUri", null);
        ReflectionHelpers.setStaticField(CreatePaperNativeHelper.class, "lastResult", null);
        CreatePaperNativeHelper.convertSelectedImage("{}");
        assertEquals("[\"__onCreatePaperNativeConvertResult\",false,\"请先选择图片\"]", JsSide.next().toString());
        CreatePaperNativeHelper.saveLastResult("x");
        assertEquals("[\"__onCreatePaperNativeSaveResult\",false,\"请先上传图片并生成拼豆图案。\"]", JsSide.next().toString());

        // A cancelled pick sends no data intent; it reports failure and leaves no image selected,
        // so the next conversion fails as well.
        assertEquals("[\"__onCreatePaperNativeImagePicked\",false,\"未选择图片\"]",
                pick(Activity.RESULT_CANCELED, null).toString());
        CreatePaperNativeHelper.convertSelectedImage("{}");
        assertFalse(JsSide.next().getBoolean(1));

        // As on a device: data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = File.createTempFile("notes", ".png", activity.getCacheDir());
        Files.write(text.toPath(), "not an image".getBytes());
        // The text file carries a .png name, so the pick itself succeeds and only decoding fails.
        assertTrue(pick(Activity.RESULT_OK, text).getBoolean(1));
        CreatePaperNativeHelper.convertSelectedImage(null);
        assertEquals("[\"__onCreatePaperNativeConvertResult\",false,\"图片解码失败，请换一张 JPG 或 PNG\"]",
                JsSide.next().toString());
    }

    @Test
    public void optionsAreClampedAndUnknownNamesFallBack() throws Exception {
        // Gray 40 becomes base color 8 only under the cartoon setting (photo gives 66, soft 7).
        int gray = Color.rgb(40, 40, 40);
        // A 4x2 image with horizontalCount 1 is raised to 10 columns, and the 2:1 shape gives 5
        // rows, so all 50 cells count as XYZ_008. The unknown palette name still prefixes the ids,
        // and the unknown mode acts as cartoon, the only setting that yields colour 8 for this
        // gray.
        JSONObject pattern = convert(image(4, 2, (x, y) -> gray),
                "{\"horizontalCount\":1,\"paletteName\":\"XYZ\",\"mode\":\"bogus\"}");
        assertEquals(10, pattern.getInt("cols"));
        assertEquals(5, pattern.getInt("rows"));
        assertEquals(50, pattern.getJSONObject("counts").getInt("XYZ_008"));
        assertEquals("#111111", pattern.getJSONObject("colorMap").getString("XYZ_008"));

        // 1000 columns are lowered to 300; without a palette name the ids start with MARD, and
        // photo mode turns the same gray into colour 66.
        pattern = convert(image(40, 1, (x, y) -> gray), "{\"horizontalCount\":1000,\"mode\":\"photo\"}");
        assertEquals(300, pattern.getInt("cols"));
        assertEquals("MARD_066", pattern.getJSONArray("slots").getJSONArray(0).getString(0));
    }

    @Test
    public void aCameraSizedPhotoIsDecodedSampled() throws Exception {
        // A 48-megapixel photo is decoded at half size, within 4096x4096 pixels.
        File file = File.createTempFile("camera", ".png", activity.getCacheDir());
        ImageIO.write(new BufferedImage(8000, 6000, BufferedImage.TYPE_BYTE_BINARY), "png", file);
        JSONObject pattern = convert(file, "{}");
        // Decoded with a sample size of 2: 8000 / 2 = 4000 and 6000 / 2 = 3000, both within 4096.
        assertEquals(4000, pattern.getInt("sourceWidth"));
        assertEquals(3000, pattern.getInt("sourceHeight"));
        assertEquals(75, pattern.getInt("rows"));
    }

    @Test
    public void mergeThresholdMergesNearColours() throws Exception {
        int nearWhite = Color.rgb(0xf2, 0xf2, 0xf2);
        // Image columns 0 to 11 are white and 12 to 19 near-white; with 2 px cells, pattern
        // columns 6 to 9 are near-white. Threshold 10 merges them into white, so all 5 x 10 = 50
        // cells count as MARD_001, the bottom-right slot included.
        JSONObject pattern = convert(image(20, 10, (x, y) -> x < 12 ? Color.WHITE : nearWhite),
                "{\"horizontalCount\":10,\"mode\":\"photo\",\"mergeThreshold\":10}");
        assertEquals("{\"MARD_001\":50}", pattern.getJSONObject("counts").toString());
        assertEquals("MARD_001", pattern.getJSONArray("slots").getJSONArray(4).getString(9));
    }

    @Test
    public void savedPatternJsonIsReadLeniently() throws Exception {
        // No counts, and a first row shorter than cols.
        String pattern = "{\"rows\":2,\"cols\":3,\"colorMap\":{\"X\":\"#ff0000\"},"
                + "\"beads\":[[\"X\"],[\"X\",\"X\",\"X\"]]}";
        // A null name gives pindou_<cols>x<rows>.png; the size follows the first test's layout:
        // 180 = 3 x 28 + 96 and 320 = 2 x 28 + 264. The cells here come from the beads key.
        CreatePaperNativeHelper.saveResult(null, pattern);
        assertSaved("pindou_3x2.png Pictures/PinDou 180x320");
        // The given name keeps its .jpg and gets .png appended.
        CreatePaperNativeHelper.saveResult("a.jpg", pattern);
        assertSaved("a.jpg.png Pictures/PinDou 180x320");

        // An empty string, zero rows and a 1x1 pattern without cells all end in the same
        // empty-data failure, not a parse error.
        for (String empty : new String[] {"", "{\"rows\":0,\"cols\":3,\"slots\":[]}", "{\"rows\":1,\"cols\":1}"}) {
            CreatePaperNativeHelper.saveResult("x", empty);
            assertEquals("[\"__onCreatePaperNativeSaveResult\",false,\"保存失败：拼豆数据为空\"]",
                    JsSide.next().toString());
        }
    }

    @Test
    public void deniedStoragePermissionFailsTheSave() throws Exception {
        // Called straight on the activity with no save started; the denied grant alone produces a
        // failed save callback.
        activity.onRequestPermissionsResult(CreatePaperNativeHelper.REQUEST_SAVE_IMAGE_PERMISSION,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("[\"__onCreatePaperNativeSaveResult\",false,\"保存失败：请允许写入相册权限\"]",
                JsSide.next().toString());
    }
}
