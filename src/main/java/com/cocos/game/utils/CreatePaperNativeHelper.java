/*
 * Turns an image picked on the device into a bead pattern, reports it to the game script, and
 * saves a rendering of a pattern to the photo album. The script calls openImagePicker, and the
 * activity forwards the picker result to handleActivityResult, which stores the image URI.
 * convertSelectedImage then decodes that image on a worker thread, shrinks it to the bead grid,
 * adjusts and matches colors to a tinted palette, and reduces the color count. saveResult and
 * saveLastResult render the pattern and write it through MediaStore; on older Android they first
 * wait for the storage permission, which handleRequestPermissionsResult resumes. All state is
 * static and needs init first, and every outcome goes back through evalJs to a global script
 * callback.
 */
package com.cocos.game.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePaperNativeHelper {
    /**
     * The hosting activity passes these codes back through handleActivityResult and
     * handleRequestPermissionsResult. Each handler returns false for any other code, leaving that
     * result to other handlers.
     */
    public static final int REQUEST_PICK_IMAGE = 4201;
    public static final int REQUEST_SAVE_IMAGE_PERMISSION = 4202;
    /**
     * These base colors are shared by every palette. createPalette shifts each entry by a
     * per-palette tint, and entry i becomes the color whose name ends in i+1 padded to three
     * digits.
     */
    private static final String[] BASE_HEXES = new String[] {
            "#ffffff", "#f2f2f2", "#d9d9d9", "#bfbfbf", "#9b9b9b", "#6f6f6f", "#3d3d3d", "#111111",
            "#fff7d6", "#ffe9a8", "#ffd56b", "#ffb238", "#f58a1f", "#d56518", "#a5441c", "#6f2c1d",
            "#ffe5df", "#ffc1b8", "#ff8f84", "#f35d5d", "#d9364a", "#a61e36", "#711829", "#4b1420",
            "#ffd9e6", "#ffacd1", "#f476b7", "#d94a9f", "#ad2f82", "#7a2364", "#f4d7ff", "#cfa1ff",
            "#a974f5", "#7d4fd6", "#5734a3", "#33226e", "#dce8ff", "#adc9ff", "#7aa0ff", "#4975e8",
            "#2f52bd", "#1d367f", "#cfedff", "#8fd8ff", "#4ab8ed", "#1689c7", "#0d5d91", "#0c3b63",
            "#d8fff6", "#9ef2df", "#54d3bf", "#21a995", "#137a69", "#0b4b43", "#e5ffd0", "#b8ef8b",
            "#86d957", "#52b83e", "#2f852f", "#1f5525", "#f6ffd6", "#deef85", "#bad64d", "#8fac2f",
            "#64751f", "#403f1c"
    };

    /**
     * This static state is shared by all calls: the activity set by init, the last picked URI, the
     * pattern converted or saved last, and one save waiting on the storage permission. A later
     * save that also needs the permission replaces the waiting one.
     */
    private static AppActivity activity;
    private static Uri selectedImageUri;
    private static BeadPattern lastResult;
    private static BeadPattern pendingSaveResult;
    private static String pendingSaveFileName;

    /**
     * The picker, convert and save entry points each report failure through their callback while
     * this is still null.
     */
    public static void init(AppActivity appActivity) {
        activity = appActivity;
    }

    /**
     * Returns true for the picker's request code whatever the outcome, so the caller knows the
     * result was consumed here.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            selectedImageUri = data.getData();
            try {
                // Only the read grant bit of the returned flags is kept, and access is asked to
                // persist across restarts. When the grant cannot be persisted the call throws, and
                // the catch swallows that so the pick still counts as a success.
                int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(selectedImageUri, takeFlags);
            } catch (Exception ignored) {
            }
            notifyImagePicked(true, "已选择图片");
        } else {
            notifyImagePicked(false, "未选择图片");
        }

        return true;
    }

    public static boolean handleRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_SAVE_IMAGE_PERMISSION) {
            return false;
        }

        // Only the first grant result is read, which matches the single permission asked for in
        // requestSaveImagePermission.
        boolean granted = grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // A denial drops the waiting save, so a later grant cannot write it.
            pendingSaveResult = null;
            pendingSaveFileName = null;
            notifySaveResult(false, "保存失败：请允许写入相册权限");
            return true;
        }

        BeadPattern saveResult = pendingSaveResult;
        if (saveResult == null) {
            notifySaveResult(false, "保存失败：拼豆数据为空");
            return true;
        }
        String saveFileName = pendingSaveFileName;
        // The pending fields are cleared before writing, so a repeated permission callback finds
        // no data and reports empty data instead of saving twice.
        pendingSaveResult = null;
        pendingSaveFileName = null;

        writeResultToAlbum(saveFileName, saveResult);
        return true;
    }

    public static void openImagePicker() {
        if (activity == null) {
            notifyImagePicked(false, "Activity 不存在");
            return;
        }

        // The picker starts on the UI thread. The chosen image comes back later through
        // handleActivityResult, not as a return value.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This opens a chooser over ACTION_GET_CONTENT limited to images. If no app
                    // handles it, the catch below falls back to ACTION_PICK on the MediaStore
                    // image collection, and any other failure goes to the picked callback.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK_IMAGE);
                } catch (ActivityNotFoundException fallbackException) {
                    try {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickIntent.setType("image/*");
                        pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
                    } catch (Exception e) {
                        notifyImagePicked(false, "打开相册失败: " + e.getMessage());
                    }
                } catch (Exception e) {
                    notifyImagePicked(false, "打开相册失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Decoding and quantising run on a new thread so the caller is not blocked, and the result
     * arrives through the convert callback with the pattern as JSON. A null option string acts
     * like an empty object, which gives 100 columns, palette MARD, cartoon mode and merge
     * tolerance 30.
     */
    public static void convertSelectedImage(final String optionJson) {
        if (activity == null || selectedImageUri == null) {
            notifyConvertResult(false, "请先选择图片", null);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject options = new JSONObject(optionJson == null ? "{}" : optionJson);
                    Bitmap bitmap = decodeSelectedBitmap();
                    if (bitmap == null) {
                        notifyConvertResult(false, "图片解码失败，请换一张 JPG 或 PNG", null);
                        return;
                    }

                    // lastResult is set before the notification, so a saveLastResult started from
                    // the callback sees the new pattern.
                    lastResult = convertBitmap(bitmap, options);
                    notifyConvertResult(true, "图片已转换为拼豆图案", lastResult.toJson().toString());
                } catch (Exception e) {
                    notifyConvertResult(false, "图片转换失败: " + e.getMessage(), null);
                }
            }
        }).start();
    }

    /**
     * Takes a pattern as JSON from the script side, makes it the last result and saves it. Invalid
     * JSON throws and is reported through the save callback.
     */
    public static void saveResult(final String fileName, final String resultJson) {
        if (activity == null) {
            notifySaveResult(false, "Activity 不存在");
            return;
        }

        try {
            BeadPattern saveResult = parseResultJson(resultJson);
            if (saveResult == null) {
                notifySaveResult(false, "保存失败：拼豆数据为空");
                return;
            }
            lastResult = saveResult;
            saveResultToAlbum(fileName, saveResult);
        } catch (Exception e) {
            notifySaveResult(false, "保存失败: " + e.getMessage());
        }
    }

    /**
     * Saves whichever pattern was stored last, by a conversion or by saveResult.
     */
    public static void saveLastResult(final String fileName) {
        if (activity == null || lastResult == null) {
            notifySaveResult(false, "请先上传图片并生成拼豆图案。");
            return;
        }

        saveResultToAlbum(fileName, lastResult);
    }

    /**
     * The bitmap is scaled so each grid cell is one pixel, and every pixel is adjusted by mode and
     * matched to its nearest palette color. Used colors are ranked by count. Close colors among
     * the top maxColors are merged, and the rest are folded into their nearest top color. Slots,
     * counts and the hex map are then built.
     */
    private static BeadPattern convertBitmap(Bitmap source, JSONObject options) throws Exception {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int gridCols = clampInt(options.optInt("horizontalCount", 100), 10, 300);
        // Rows keep the source aspect ratio: 100 columns over a 1200x900 image gives
        // round(100*900/1200) = 75 rows. A 1000x5000 image would need 500 rows, hits the 300 cap
        // and comes out squashed.
        int gridRows = clampInt(Math.round((float) (gridCols * sourceHeight) / sourceWidth), 1, 300);
        String paletteName = options.optString("paletteName", "MARD");
        String mode = options.optString("mode", "cartoon");
        // clampInt bounds these values. For example, a horizontalCount of 500 becomes 300 and 5
        // becomes 10.
        int mergeTolerance = clampInt(options.optInt("mergeThreshold", 30), 0, 100);
        ModeSetting modeSetting = getModeSetting(mode);
        // The tolerance is scaled onto the weighted distance: 30 gives 126, while pure black to
        // pure white measures about 765.
        float mergeColorDistance = mergeTolerance * 4.2f;

        Bitmap scaled = Bitmap.createScaledBitmap(source, gridCols, gridRows, true);
        int[] pixels = new int[gridCols * gridRows];
        // getPixels fills the array row by row, so cell (x, y) is at index y * gridCols + x.
        scaled.getPixels(pixels, 0, gridCols, 0, 0, gridCols, gridRows);

        List<PaletteColor> palette = createPalette(paletteName);
        String[][] nearestSlots = new String[gridRows][gridCols];
        Map<String, Integer> usageMap = new HashMap<String, Integer>();
        Map<String, PaletteColor> paletteMap = new HashMap<String, PaletteColor>();

        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                int pixel = pixels[y * gridCols + x];
                PixelColor adjusted = adjustPixel(
                        Color.red(pixel),
                        Color.green(pixel),
                        Color.blue(pixel),
                        Color.alpha(pixel),
                        modeSetting);

                // A cell with alpha below 24 becomes the empty marker A0. It is never counted and
                // takes no palette color.
                if (adjusted.alpha < 24) {
                    nearestSlots[y][x] = "A0";
                    continue;
                }

                PaletteColor nearest = findNearestColor(adjusted, palette);
                nearestSlots[y][x] = nearest.name;
                // usageMap counts the raw nearest matches per name, and paletteMap keeps the
                // PaletteColor for each name seen.
                usageMap.put(nearest.name, usageMap.containsKey(nearest.name)
                        ? usageMap.get(nearest.name) + 1
                        : 1);
                paletteMap.put(nearest.name, nearest);
            }
        }

        List<PaletteColor> usedColors = new ArrayList<PaletteColor>();
        for (String colorName : usageMap.keySet()) {
            PaletteColor color = paletteMap.get(colorName);
            if (color != null) {
                usedColors.add(color);
            }
        }
        // Colors are sorted by descending usage. Ties keep the HashMap iteration order, which is
        // unspecified.
        Collections.sort(usedColors, new Comparator<PaletteColor>() {
            @Override
            public int compare(PaletteColor left, PaletteColor right) {
                return usageMap.get(right.name) - usageMap.get(left.name);
            }
        });

        // This is a view of the most used entries, up to maxColors (72 in cartoon mode). If fewer
        // colors are used, all of them are kept.
        List<PaletteColor> topColors = usedColors.subList(
                0,
                Math.min(usedColors.size(), modeSetting.maxColors));
        // Merging inside the top colors comes first, so every top name maps to itself or to a more
        // used neighbour.
        Map<String, String> mergeMap = buildMergedColorMap(topColors, mergeColorDistance);
        // Each color past the cap goes to its nearest top color and then follows that color's
        // merge target, so a rare color never survives on its own.
        for (int i = modeSetting.maxColors; i < usedColors.size(); i++) {
            PaletteColor color = usedColors.get(i);
            PaletteColor nearestTop = findNearestColor(color, topColors);
            mergeMap.put(color.name, mergeMap.containsKey(nearestTop.name)
                    ? mergeMap.get(nearestTop.name)
                    : nearestTop.name);
        }

        BeadPattern result = new BeadPattern();
        result.rows = gridRows;
        result.cols = gridCols;
        result.paletteName = paletteName;
        result.sourceWidth = sourceWidth;
        result.sourceHeight = sourceHeight;
        result.slots = new String[gridRows][gridCols];
        result.colorMap = new HashMap<String, String>();
        result.counts = new HashMap<String, Integer>();

        // The second pass rewrites each raw slot through mergeMap and counts the merged names. A0
        // cells pass through untouched and uncounted.
        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                String colorName = nearestSlots[y][x];
                if ("A0".equals(colorName)) {
                    result.slots[y][x] = "A0";
                    continue;
                }

                String mergedName = mergeMap.containsKey(colorName) ? mergeMap.get(colorName) : colorName;
                result.slots[y][x] = mergedName;
                result.counts.put(mergedName, result.counts.containsKey(mergedName)
                        ? result.counts.get(mergedName) + 1
                        : 1);

                // The hex for the merged name is looked up in paletteMap first and otherwise among
                // topColors. A name found in neither gets no colorMap entry.
                PaletteColor color = paletteMap.get(mergedName);
                if (color == null) {
                    for (PaletteColor item : topColors) {
                        if (item.name.equals(mergedName)) {
                            color = item;
                            break;
                        }
                    }
                }
                if (color != null) {
                    result.colorMap.put(mergedName, color.hex);
                }
            }
        }

        return result;
    }

    /**
     * Builds one PaletteColor per base hex. The name is the palette name plus a 1-based
     * three-digit index, such as MARD_001, and each channel is shifted by the tint and clamped.
     * With COCO, #ffffff becomes (255, 254, 253), which is #fffefd.
     */
    private static List<PaletteColor> createPalette(String paletteName) {
        int[] tint = getTint(paletteName);
        List<PaletteColor> palette = new ArrayList<PaletteColor>();
        for (int i = 0; i < BASE_HEXES.length; i++) {
            int base = Color.parseColor(BASE_HEXES[i]);
            int red = clampByte(Color.red(base) + tint[0]);
            int green = clampByte(Color.green(base) + tint[1]);
            int blue = clampByte(Color.blue(base) + tint[2]);
            palette.add(new PaletteColor(
                    paletteName + "_" + leftPad(i + 1, 3),
                    rgbToHex(red, green, blue),
                    red,
                    green,
                    blue));
        }
        return palette;
    }

    /**
     * Returns per-channel RGB offsets for each named palette. Any other name, including the
     * default MARD, keeps the base colors unchanged.
     */
    private static int[] getTint(String paletteName) {
        if ("COCO".equals(paletteName)) {
            return new int[] {3, -1, -2};
        }
        if ("MANMAN".equals(paletteName)) {
            return new int[] {4, 2, 0};
        }
        if ("FENFEN".equals(paletteName)) {
            return new int[] {5, -3, 4};
        }
        if ("MI_XIAO_WO".equals(paletteName)) {
            return new int[] {-2, 2, 5};
        }
        return new int[] {0, 0, 0};
    }

    /**
     * Each preset holds contrast, saturation, brightness offset and the maximum number of distinct
     * colors. Unknown mode strings get the last preset, which cartoon also uses.
     */
    private static ModeSetting getModeSetting(String mode) {
        if ("photo".equals(mode)) {
            // With contrast 1, saturation 1 and brightness 0, adjustChannel returns every channel
            // unchanged, so photo mode only matches colors and allows up to 120 of them.
            return new ModeSetting(1.0f, 1.0f, 0, 120);
        }
        if ("soft".equals(mode)) {
            return new ModeSetting(0.88f, 0.92f, 6, 56);
        }
        return new ModeSetting(1.18f, 1.1f, 2, 72);
    }

    private static PixelColor adjustPixel(int red, int green, int blue, int alpha, ModeSetting mode) {
        // Gray uses the standard 0.299/0.587/0.114 luma weights and is shared by all three
        // channels of the pixel. Alpha passes through unchanged.
        double gray = red * 0.299 + green * 0.587 + blue * 0.114;
        return new PixelColor(
                adjustChannel(red, gray, mode),
                adjustChannel(green, gray, mode),
                adjustChannel(blue, gray, mode),
                alpha);
    }

    private static int adjustChannel(int channel, double gray, ModeSetting mode) {
        // Contrast scales the channel's distance from the pixel's gray. Saturation then scales the
        // distance from 128, and brightness is added. For a cartoon channel of 200 with gray 150:
        // 150 + 50*1.18 = 209, then 128 + 81*1.1 + 2 = 219.1, which rounds to 219.
        double contrasted = gray + (channel - gray) * mode.contrast;
        double saturated = 128 + (contrasted - 128) * mode.saturation + mode.brightness;
        return clampByte((int) Math.round(saturated));
    }

    /**
     * A linear scan keeps the entry at the smallest distance, and the strict comparison keeps the
     * first of equal entries. The palette must not be empty, because best starts at
     * palette.get(0); createPalette always fills it.
     */
    private static PaletteColor findNearestColor(PixelColor color, List<PaletteColor> palette) {
        PaletteColor best = palette.get(0);
        double min = Double.POSITIVE_INFINITY;
        for (PaletteColor item : palette) {
            double distance = distance(
                    color.red,
                    color.green,
                    color.blue,
                    item.red,
                    item.green,
                    item.blue);
            if (distance < min) {
                min = distance;
                best = item;
            }
        }
        return best;
    }

    /**
     * This is the same scan between palette colors, except that an empty list returns the input
     * color itself.
     */
    private static PaletteColor findNearestColor(PaletteColor color, List<PaletteColor> palette) {
        if (palette.size() == 0) {
            return color;
        }

        PaletteColor best = palette.get(0);
        double min = Double.POSITIVE_INFINITY;
        for (PaletteColor item : palette) {
            double distance = distance(color, item);
            if (distance < min) {
                min = distance;
                best = item;
            }
        }
        return best;
    }

    /**
     * A greedy pass over colors in the given order, which is descending usage in convertBitmap.
     * Each color maps to the first kept color within the threshold; otherwise it is kept and maps
     * to itself. Kept colors always map to themselves, so every target is one step deep. With
     * threshold 0, only colors at distance 0 merge.
     */
    private static Map<String, String> buildMergedColorMap(List<PaletteColor> colors, float threshold) {
        Map<String, String> map = new HashMap<String, String>();
        List<PaletteColor> kept = new ArrayList<PaletteColor>();
        for (PaletteColor color : colors) {
            PaletteColor matched = null;
            for (PaletteColor item : kept) {
                if (distance(color, item) <= threshold) {
                    matched = item;
                    break;
                }
            }
            if (matched != null) {
                map.put(color.name, matched.name);
            } else {
                kept.add(color);
                map.put(color.name, color.name);
            }
        }
        return map;
    }

    private static double distance(PaletteColor a, PaletteColor b) {
        return distance(a.red, a.green, a.blue, b.red, b.green, b.blue);
    }

    // Weighted RGB distance, with channel weights depending on the mean red value.
    private static double distance(int r1, int g1, int b1, int r2, int g2, int b2) {
        // Example: black against white gives rMean 127.5 and weights of about 2.5, 4 and 2.5, so
        // the result is sqrt(65025 * 8.996), about 765.
        double rMean = (r1 + r2) / 2.0;
        double dr = r1 - r2;
        double dg = g1 - g2;
        double db = b1 - b2;
        return Math.sqrt((2 + rMean / 256.0) * dr * dr
                + 4 * dg * dg
                + (2 + (255 - rMean) / 256.0) * db * db);
    }

    private static int clampByte(int value) {
        // Clamps to the channel range, so 260 becomes 255 and -3 becomes 0.
        return Math.max(0, Math.min(255, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String leftPad(int value, int length) {
        // leftPad(7, 3) gives 007. A value already as long as the length, or longer, is returned
        // as it is.
        String result = String.valueOf(value);
        while (result.length() < length) {
            result = "0" + result;
        }
        return result;
    }

    private static String rgbToHex(int red, int green, int blue) {
        // Each channel becomes two lowercase hex digits, so (255, 254, 253) gives #fffefd. The
        // caller clamps the inputs to 0..255 first.
        return String.format("#%02x%02x%02x", red, green, blue);
    }

    private static Bitmap decodeSelectedBitmap() throws Exception {
        // The size is read first. A camera photo of tens of megapixels can exhaust memory at full
        // size, so one over 4096x4096 pixels is decoded at the smallest power-of-two sample size
        // that brings it within that, and sourceWidth and sourceHeight report the decoded size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Two streams are opened because the bounds pass reads the first one through.
        InputStream boundsStream = activity.getContentResolver().openInputStream(selectedImageUri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            if (boundsStream != null) {
                boundsStream.close();
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: 8000x6000 is 48 million pixels, more than the 16.7 million limit, so the sample
        // size doubles once to 2 and gives 4000x3000. The division is integer division on the
        // reported bounds.
        while ((long) (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize)
                > 4096 * 4096) {
            options.inSampleSize *= 2;
        }

        InputStream inputStream = activity.getContentResolver().openInputStream(selectedImageUri);
        try {
            // decodeStream returns null for data it cannot decode, which convertSelectedImage
            // reports as a decode failure.
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Rebuilds a pattern from JSON shaped like toJson's output. It returns null for empty input,
     * for rows or cols that are not positive, or when there is neither a slots nor a beads array.
     * Malformed JSON throws.
     */
    private static BeadPattern parseResultJson(String resultJson) throws Exception {
        if (resultJson == null || resultJson.length() == 0) {
            return null;
        }

        JSONObject json = new JSONObject(resultJson);
        BeadPattern result = new BeadPattern();
        result.rows = json.optInt("rows", 0);
        result.cols = json.optInt("cols", 0);
        result.paletteName = json.optString("paletteName", "MARD");
        // When the source size is missing, it defaults to the grid size.
        result.sourceWidth = json.optInt("sourceWidth", result.cols);
        result.sourceHeight = json.optInt("sourceHeight", result.rows);

        if (result.rows <= 0 || result.cols <= 0) {
            return null;
        }

        result.colorMap = new HashMap<String, String>();
        JSONObject colorMap = json.optJSONObject("colorMap");
        if (colorMap != null) {
            Iterator<String> keys = colorMap.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.colorMap.put(key, colorMap.optString(key, "#ffffff"));
            }
        }

        result.counts = new HashMap<String, Integer>();
        JSONObject counts = json.optJSONObject("counts");
        if (counts != null) {
            Iterator<String> keys = counts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.counts.put(key, counts.optInt(key, 0));
            }
        }

        // beads is accepted as another key for the same data, as toJson writes one array under
        // both keys.
        JSONArray slots = json.optJSONArray("slots");
        if (slots == null) {
            slots = json.optJSONArray("beads");
        }
        if (slots == null) {
            return null;
        }

        result.slots = new String[result.rows][result.cols];
        // Counts are recomputed from the slots only when the JSON carried none. Supplied counts
        // are used as given.
        boolean needCount = result.counts.isEmpty();
        for (int y = 0; y < result.rows; y++) {
            JSONArray row = slots.optJSONArray(y);
            for (int x = 0; x < result.cols; x++) {
                // Missing rows or cells become A0, so a short array is padded with empty cells up
                // to rows x cols.
                String colorName = row == null ? "A0" : row.optString(x, "A0");
                result.slots[y][x] = colorName;
                if (needCount && !"A0".equals(colorName)) {
                    result.counts.put(colorName, result.counts.containsKey(colorName)
                            ? result.counts.get(colorName) + 1
                            : 1);
                }
            }
        }
        return result;
    }

    /**
     * Writes at once when allowed. Otherwise it parks the pattern in the single pending slot and
     * asks for permission, and handleRequestPermissionsResult resumes the write.
     */
    private static void saveResultToAlbum(final String fileName, final BeadPattern result) {
        if (!hasSaveImagePermission()) {
            pendingSaveResult = result;
            pendingSaveFileName = fileName;
            requestSaveImagePermission();
            return;
        }

        writeResultToAlbum(fileName, result);
    }

    private static boolean hasSaveImagePermission() {
        // On API 29 and later the save goes through a MediaStore relative path, which needs no
        // legacy storage permission, so the check returns true there.
        if (activity == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }

        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void requestSaveImagePermission() {
        if (activity == null) {
            notifySaveResult(false, "Activity 不存在");
            return;
        }

        // requestPermissions is called on the UI thread. The answer arrives in the activity's
        // callback under REQUEST_SAVE_IMAGE_PERMISSION.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.requestPermissions(
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_SAVE_IMAGE_PERMISSION);
            }
        });
    }

    private static void writeResultToAlbum(final String fileName, final BeadPattern result) {

        // Rendering and writing run on a new thread, and every outcome, including exceptions, goes
        // to the save callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = createResultBitmap(result);
                    // A null or empty name gives pindou_<cols>x<rows>.png, such as
                    // pindou_100x75.png. A name not ending in lowercase .png gets it appended, so
                    // mine becomes mine.png and a.PNG becomes a.PNG.png.
                    String displayName = fileName == null || fileName.length() == 0
                            ? "pindou_" + result.cols + "x" + result.rows + ".png"
                            : fileName;
                    if (!displayName.endsWith(".png")) {
                        displayName += ".png";
                    }

                    ContentResolver resolver = activity.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    // On API 29 and later the image goes under Pictures/PinDou and is marked
                    // pending, so other apps do not list it until the write below is done.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PinDou");
                        values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    } else {
                        // Before API 29 the path is built directly in the public Pictures/PinDou
                        // directory and passed in the DATA column.
                        File directory = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), "PinDou");
                        if (!directory.exists() && !directory.mkdirs()) {
                            notifySaveResult(false, "保存失败：无法创建相册目录");
                            return;
                        }

                        File file = new File(directory, displayName);
                        // If the file already exists, a millisecond timestamp goes before the
                        // extension, such as pindou_100x75_<millis>.png, so the existing file is
                        // left alone.
                        if (file.exists()) {
                            String name = displayName;
                            String extension = ".png";
                            int dotIndex = displayName.lastIndexOf(".");
                            if (dotIndex > 0) {
                                name = displayName.substring(0, dotIndex);
                                extension = displayName.substring(dotIndex);
                            }
                            file = new File(directory, name + "_" + System.currentTimeMillis() + extension);
                        }
                        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    }

                    Uri insertedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (insertedUri == null) {
                        notifySaveResult(false, "保存失败：无法创建图片文件");
                        return;
                    }

                    OutputStream outputStream = resolver.openOutputStream(insertedUri);
                    if (outputStream == null) {
                        notifySaveResult(false, "保存失败：无法写入图片文件");
                        return;
                    }

                    // A failed write, including a compress that returns false as when storage is
                    // full, closes the stream and deletes the half-written entry.
                    try {
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                            throw new IOException("无法写入图片文件");
                        }
                        outputStream.flush();
                    } catch (Exception e) {
                        resolver.delete(insertedUri, null, null);
                        throw e;
                    } finally {
                        outputStream.close();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Clearing the pending flag publishes the finished image to other apps.
                        ContentValues doneValues = new ContentValues();
                        doneValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(insertedUri, doneValues, null, null);
                    }

                    notifySaveResult(true, "拼豆图片已保存到相册");
                } catch (Exception e) {
                    notifySaveResult(false, "保存失败: " + e.getMessage());
                }
            }
        }).start();
    }

    private static Bitmap createResultBitmap(BeadPattern result) {
        // For a 100x75 grid, cellSize is floor(1800/100) = 18, the board is 1800x1350 and the
        // image is 1896x1614. The cell size is clamped to 8..28, so 300 columns still use 8 (a
        // 2400-pixel board) and 10 columns use 28.
        int cellSize = Math.max(8, Math.min(28,
                (int) Math.floor(1800f / Math.max(result.cols, result.rows))));
        int margin = 48;
        int boardWidth = result.cols * cellSize;
        int boardHeight = result.rows * cellSize;
        int width = boardWidth + margin * 2;
        int infoHeight = 264;
        // The height is the board plus 264: the board starts at offsetY 144 below the header,
        // which leaves 120 pixels under it for the total line.
        int height = boardHeight + infoHeight;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.rgb(17, 24, 39));
        paint.setTextSize(34);
        paint.setFakeBoldText(true);
        canvas.drawText("拼豆图案 " + result.cols + " x " + result.rows, margin, 52, paint);

        paint.setFakeBoldText(false);
        paint.setColor(Color.rgb(100, 116, 139));
        paint.setTextSize(22);
        // The color count shown is the number of colorMap entries.
        canvas.drawText(
                "色号系统：" + result.paletteName + "    颜色：" + result.colorMap.size() + " 色",
                margin,
                86,
                paint);

        int offsetY = 144;
        for (int y = 0; y < result.rows; y++) {
            for (int x = 0; x < result.cols; x++) {
                String colorName = result.slots[y][x];
                String hex = result.colorMap.containsKey(colorName)
                        ? result.colorMap.get(colorName)
                        : "#ffffff";
                // A0 cells and names missing from colorMap are painted white.
                paint.setColor("A0".equals(colorName) ? Color.WHITE : Color.parseColor(hex));
                float centerX = margin + x * cellSize + cellSize / 2f;
                float centerY = offsetY + y * cellSize + cellSize / 2f;
                // A radius of 0.42 of the cell leaves a gap between neighbouring beads.
                canvas.drawCircle(centerX, centerY, cellSize * 0.42f, paint);
            }
        }

        // Grid lines are drawn after the beads so they sit on top. The 0.5 offset centres each
        // one-pixel stroke on a pixel row or column.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.rgb(226, 232, 240));
        for (int x = 0; x <= result.cols; x++) {
            float px = margin + x * cellSize + 0.5f;
            canvas.drawLine(px, offsetY, px, offsetY + result.rows * cellSize, paint);
        }
        for (int y = 0; y <= result.rows; y++) {
            float py = offsetY + y * cellSize + 0.5f;
            canvas.drawLine(margin, py, margin + result.cols * cellSize, py, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(71, 85, 105));
        paint.setTextSize(22);
        // The baseline is 78 pixels below the board's bottom edge, and the total is the sum of
        // counts.
        canvas.drawText("总珠数：" + result.totalCount() + " 颗", margin, boardHeight + 222, paint);
        return bitmap;
    }

    private static void notifyImagePicked(boolean success, String message) {
        // Each notify method feeds one global script callback. The picked and save callbacks get
        // only the success flag and message.
        evalJs("__onCreatePaperNativeImagePicked", success, message, null);
    }

    private static void notifyConvertResult(boolean success, String message, String resultJson) {
        evalJs("__onCreatePaperNativeConvertResult", success, message, resultJson);
    }

    private static void notifySaveResult(boolean success, String message) {
        evalJs("__onCreatePaperNativeSaveResult", success, message, null);
    }

    private static void evalJs(final String methodName, final boolean success, final String message, final String resultJson) {
        // Builds a self-invoking script that finds the global object and calls the named function
        // only if it exists, so a missing handler is silently skipped. The message and resultJson
        // are escaped with JSONObject.quote, so the script gets the pattern as a JSON string to
        // parse. A null message becomes an empty string.
        final String script = "(function(){"
                + "var root=(typeof globalThis!=='undefined'&&globalThis)"
                + "||(typeof window!=='undefined'&&window)||this;"
                + "if(root&&root." + methodName + "){"
                + "root." + methodName + "(" + success + ","
                + JSONObject.quote(message == null ? "" : message)
                + (resultJson != null ? "," + JSONObject.quote(resultJson) : "")
                + ");"
                + "}})();";

        // evalString is posted to the game thread, because the notifications start on UI, worker
        // and activity-callback threads.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /**
     * Mode presets: adjustChannel reads the first three fields, and convertBitmap uses maxColors
     * to cap the distinct colors kept.
     */
    private static class ModeSetting {
        final float contrast;
        final float saturation;
        final int brightness;
        final int maxColors;

        ModeSetting(float contrast, float saturation, int brightness, int maxColors) {
            this.contrast = contrast;
            this.saturation = saturation;
            this.brightness = brightness;
            this.maxColors = maxColors;
        }
    }

    /**
     * Holds a pixel after mode adjustment, before palette matching. Alpha is kept only for the
     * transparency test.
     */
    private static class PixelColor {
        final int red;
        final int green;
        final int blue;
        final int alpha;

        PixelColor(int red, int green, int blue, int alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }
    }

    /**
     * One palette entry. hex and the three ints describe the same tinted color, and name is the
     * key used in slots, counts and colorMap.
     */
    private static class PaletteColor {
        final String name;
        final String hex;
        final int red;
        final int green;
        final int blue;

        PaletteColor(String name, String hex, int red, int green, int blue) {
            this.name = name;
            this.hex = hex;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }

    /**
     * slots[row][col] holds palette names or A0. colorMap maps names to hex strings, and counts
     * maps names to bead counts.
     */
    private static class BeadPattern {
        int rows;
        int cols;
        String paletteName;
        int sourceWidth;
        int sourceHeight;
        String[][] slots;
        Map<String, String> colorMap;
        Map<String, Integer> counts;

        int totalCount() {
            // For a converted pattern this equals the number of non-A0 cells. For a parsed one
            // with supplied counts, it is the sum of those counts.
            int total = 0;
            for (int count : counts.values()) {
                total += count;
            }
            return total;
        }

        /**
         * The field names and the rows-of-names layout match what parseResultJson reads back. The
         * same rows array is stored under both slots and beads.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("rows", rows);
            json.put("cols", cols);
            json.put("paletteName", paletteName);
            json.put("sourceWidth", sourceWidth);
            json.put("sourceHeight", sourceHeight);

            JSONObject colors = new JSONObject();
            for (String key : colorMap.keySet()) {
                colors.put(key, colorMap.get(key));
            }
            json.put("colorMap", colors);

            JSONObject countObject = new JSONObject();
            for (String key : counts.keySet()) {
                countObject.put(key, counts.get(key));
            }
            json.put("counts", countObject);

            JSONArray rowArray = new JSONArray();
            for (int y = 0; y < rows; y++) {
                JSONArray slotArray = new JSONArray();
                for (int x = 0; x < cols; x++) {
                    slotArray.put(slots[y][x]);
                }
                rowArray.put(slotArray);
            }
            json.put("slots", rowArray);
            json.put("beads", rowArray);
            return json;
        }
    }
}
