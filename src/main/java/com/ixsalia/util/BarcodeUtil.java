/*
 * Builds Code 128 barcode bitmaps with ZXing, optionally with the content printed as text, and
 * maps barcode content to an HTML page path and URL. Both public generators accept only content of
 * 1 to 80 characters made of printable ASCII or the four characters in specStr, returning null
 * otherwise. They then encode through encodeBitmapWithHints, which turns the BitMatrix into black
 * and white pixels. Text comes from a TextView laid out by hand; createCode128Bitmap places it
 * with combineBitmaps, createCode128BitmapWithHints stacks it with mergeBitmapsVertically.
 */
package com.ixsalia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ixsalia.pos.config.server.AppPaths;

import java.util.HashMap;
import java.util.Map;

public class BarcodeUtil {
	/**
	 * 生成 Code 128 条形码(价签)
	 * 内容长度需在1到80之间, 且只能包含可打印ASCII字符或 ñòóô, 否则返回null
	 * 
	 * @param context
	 * @param content 条码内容
	 * @param width 条码宽度
	 * @param height 条码高度
	 * @param isValue 是否在条码下方附加文本
	 * @return
	 */
	@Nullable
	public static Bitmap createCode128Bitmap(Context context, String content, int width, int height,
			boolean isValue) {
		// Stays 1 only if the length check and every character check pass; any failure returns
		// null below.
		byte canEncode = 0; // 是否可编码
		BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
		// 条码内容合法性检查，只检查长度和特殊字符，非法的返回null
		int len = content.length();
		if (len < 1 || len > 80) {
			canEncode = 0;
		} else {
			String specStr = "ñòóô";
			canEncode = 1;
			for (int i = 0; i < len; i++) {
				char c = content.charAt(i);
				// Accepts 0x20 to 0x7E plus the four characters in specStr; a tab (0x09) or a CJK
				// character sets canEncode to 0 and stops the scan.
				if ((c >= 0x20 && c <= 0x7E) || specStr.indexOf(c) != -1) {

				} else {
					canEncode = 0;
					break;
				}
			}
		}
		if (canEncode == 1) {
			// May be null if ZXing throws WriterException; combineBitmaps then also returns null.
			Bitmap barcodeBitmap = encodeBitmap(content, codeFormat, width, height);
			if (isValue) {

				int target_x, target_y;

				target_y = height;
				target_x = 0;

				// The text view gets 40 pixels more width than the barcode was asked for.
				width += 40;

				Bitmap text1 = renderTextBitmap(content, width, height, context);
				// The result is wider than the barcode alone: barcode width + text width + 20. A
				// 300-pixel barcode and a 340-pixel text bitmap give 660 pixels, with the barcode
				// drawn from x = 20 and the text from x = 0 at the requested height.
				barcodeBitmap = combineBitmaps(barcodeBitmap, text1, new PointF(target_x, target_y));
			}
			return barcodeBitmap;
		}
		return null;
	}

	/**
	 * 根据条码内容生成条码页面的相对路径:
	 * 首字符为字母时放在以该字母命名的目录下;
	 * 前6位均为数字时按前三位和第4到6位分两级目录;
	 * 其余情况放在 other 目录下
	 *
	 * @param content 条码内容
	 */
	public static String getBarcodeHtmlPath(String content) {
		// An empty content throws StringIndexOutOfBoundsException here, so callers need at least
		// one character.
		String firstChar = content.substring(0, 1);
		String pathFile ="";
		if(firstChar.matches("[a-zA-Z]+")){
			pathFile = "barcode/" + firstChar +"/" + content + ".html";
		} else {
			// Requires six or more characters with three leading digits before characters 4 to 6
			// are checked.
			if (content.length() > 5 && content.substring(0, 3).matches("[0-9]+")) {
				String foder3 = content.substring(3, 6);
				if (foder3.matches("[0-9]+")) {
					// Re-padding with %03d keeps folder names three digits wide, e.g. "0071234"
					// gives barcode/007/123/0071234.html.
					String foder1 = String.format("%03d", Integer.valueOf(content.substring(0, 3)));
					String foder2 = String.format( "%03d", Integer.valueOf(foder3));
					pathFile = "barcode/" + foder1 + "/" + foder2 + "/" + content + ".html";
				} else {
					pathFile = "barcode/other" + "/" + content + ".html";
				}
			} else {
				pathFile = "barcode/other" + "/" + content + ".html";
			}
		}

		return pathFile;
	}

	/**
	 * 根据给的 内容、编码、条码的宽高生成BitMap
	 * 
	 * @param content  条码内容
	 * @param codeFormat  条码类型
	 * @param width  条码宽度
	 * @param height  条码高度
	 * @return
	 */
	protected static Bitmap encodeBitmap(String content, BarcodeFormat codeFormat, int width, int height) {
		return encodeBitmapWithHints(content, codeFormat, width, height, null);
	}

	/**
	 * 根据给的 内容、编码、条码Hints生成Bitmap
	 * 
	 * @param content  条码内容
	 * @param codeFormat  条码类型
	 * @param width  条码宽度
	 * @param height  条码高度
	 * @param hints  条码的属性
	 * @return
	 */
	protected static Bitmap encodeBitmapWithHints(String content, BarcodeFormat codeFormat, int width, int height,
			Map<EncodeHintType, ?> hints) {
		// A null hints map leaves ZXing on its defaults, which is how encodeBitmap calls it.
		MultiFormatWriter writer = new MultiFormatWriter();
		try {
			// The whole matrix is copied, so the returned bitmap is at least width x height.
			BitMatrix matrix = writer.encode(content, codeFormat, width, height, hints);
			// Sizes come from the matrix, not the arguments, so the pixel array and bitmap match
			// what ZXing produced.
			width = matrix.getWidth();
			height = matrix.getHeight();
			// 二维矩阵转为一维像素数组
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						// Set modules become opaque black, the rest opaque white; the row-major
						// index y * width + x matches the stride given to setPixels.
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			// On encode failure the trace is printed and null is returned to the caller.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 注意 textview 宽度不要小于text字串的宽度否则会不完整
	 * 
	 * @param str
	 * @param width
	 * @param height
	 * @param context
	 * @return
	 */
	protected static Bitmap renderTextBitmap(String str, int width, int height, Context context) {
		TextView minute = new TextView(context);
		// setWidth and setHeight fix the size, so the UNSPECIFIED measure below still yields width
		// by height; text wider than that is cut off.
		minute.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		minute.setText(str);
		minute.setHeight(height);
		minute.setGravity(Gravity.CENTER_HORIZONTAL);
		minute.setWidth(width);
		minute.setDrawingCacheEnabled(true);
		minute.setTextColor(Color.BLACK);
		// The view is never attached to a window, so measure and layout are done by hand; without
		// them it has no size to draw into.
		minute.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		minute.layout(0, 0, minute.getMeasuredWidth(), minute.getMeasuredHeight());
		minute.buildDrawingCache();
		// The bitmap returned is the view's own drawing cache.
		return minute.getDrawingCache();
	}

	/**
	 * 生成 Code 128 条形码(价签), 可指定文本字号
	 * 
	 * @param content 长度须在[1,80]之间, 否则返回null
	 * @param codeWidth 条码宽度
	 * @param codeHeight 条码高度
	 * @param textSize 文本字号
	 * @param needText 是否在条码下方附加文本
	 * @return
	 */
	@Nullable
	public static Bitmap createCode128BitmapWithHints(Context context, String content, int codeWidth, int codeHeight,
			float textSize, boolean needText) {
		boolean canEncode = false; // 是否可编码
		BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
		// 条码内容合法性检查，只检查长度和特殊字符，非法的返回null
		int len = content.length();
		if (len < 1 || len > 80) {
			canEncode = false;
		} else {
			String specStr = "ñòóô";
			canEncode = true;
			for (int i = 0; i < len; i++) {
				char c = content.charAt(i);
				if ((c >= 0x20 && c <= 0x7E) || specStr.indexOf(c) != -1) {

				} else {
					canEncode = false;
					break;
				}
			}
		}
		if (canEncode) {
			// These hints reach ZXing through encodeBitmapWithHints; MARGIN 0 asks for no extra
			// margin around the bars.
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.MARGIN, 0);
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			Bitmap barcodeBitmap = encodeBitmapWithHints(content, codeFormat, codeWidth, codeHeight, hints);
			if (needText) {
				// The text view is given codeWidth, so when the matrix comes out wider the merge
				// below scales the text up to the barcode width.
				Bitmap text1 = renderTextBitmapSized(content, context, textSize, codeWidth);
				barcodeBitmap = mergeBitmapsVertically(barcodeBitmap, text1, true);
			}
			return barcodeBitmap;
		}
		return null;
	}

	/**
	 * 从上到下垂直合并两个位图, 宽度不同的一方按比例缩放到统一宽度<p>
	 * @param top
	 * @param bottom
	 * @param matchParHorizontal true: 以较宽位图的宽度为准, false: 以较窄位图的宽度为准
	 * @return 任一位图为空或已回收时返回null
	 */
	public static Bitmap mergeBitmapsVertically(Bitmap top, Bitmap bottom, boolean matchParHorizontal) {
		if (top == null || top.isRecycled()
				|| bottom == null || bottom.isRecycled()) {
			return null;
		}
		int rectWidth;
		if (matchParHorizontal) {
			// Picks the target width; only the bitmap whose width differs is scaled, keeping its
			// aspect ratio.
			rectWidth = (top.getWidth() > bottom.getWidth()) ? top.getWidth() : bottom.getWidth();
		} else {
			rectWidth = (top.getWidth() < bottom.getWidth()) ? top.getWidth() : bottom.getWidth();
		}
		if (top.getWidth() != rectWidth) {
			// Example: top 100x20 and bottom 200x50 with matchParHorizontal true give rectWidth
			// 200, so top becomes 200x40 and the result is 200x90.
			top = Bitmap.createScaledBitmap(top, rectWidth, (int) ((top.getHeight() * 1.0f / top.getWidth()) * rectWidth), false);
		} else if (bottom.getWidth() != rectWidth) {
			bottom = Bitmap.createScaledBitmap(bottom, rectWidth, (int) ((bottom.getHeight() * 1.0f / bottom.getWidth()) * rectWidth), false);
		}
		int rectHeight = top.getHeight() + bottom.getHeight();
		Bitmap targetBitmap = Bitmap.createBitmap(rectWidth, rectHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Rect topRect = new Rect(0, 0, top.getWidth(), top.getHeight());
		Rect bottomSrcRect = new Rect(0, 0, bottom.getWidth(), bottom.getHeight());
		Rect bottomRect = new Rect(0, top.getHeight(), rectWidth, rectHeight);
		canvas.drawBitmap(top, topRect, topRect, null);
		canvas.drawBitmap(bottom, bottomSrcRect, bottomRect, null);
		return targetBitmap;
	}

	/**
	 * Same hand-laid-out TextView as renderTextBitmap, but with a chosen text size and no fixed
	 * height, so the height follows the text.
	 */
	protected static Bitmap renderTextBitmapSized(String str, Context context, float textSize, int width) {
		TextView minute = new TextView(context);
		minute.setLayoutParams(
				new LayoutParams(width, LayoutParams.WRAP_CONTENT));
		minute.setText(str);
		minute.setWidth(width);
		minute.setGravity(Gravity.CENTER_HORIZONTAL);
		minute.setTextSize(textSize);
		minute.setDrawingCacheEnabled(true);
		minute.setTextColor(Color.BLACK);
		minute.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		minute.layout(0, 0, minute.getMeasuredWidth(), minute.getMeasuredHeight());
		minute.buildDrawingCache();

		return minute.getDrawingCache();
	}

	/**
	 * 将 target 绘制在左侧偏移 margin 处, 将 source 绘制在 offset 位置
	 * 
	 * @param target
	 * @param source
	 * @param offset
	 * @return
	 */
	protected static Bitmap combineBitmaps
			(Bitmap target, Bitmap source, PointF offset) {
		if (target == null || source == null || offset == null) {
			return null;
		}
		// Fixed left offset for the target; it is also added to the result width.
		int margin = 20;

		Bitmap resultBitmap = Bitmap.createBitmap(target.getWidth() + source.getWidth() + margin,
				target.getHeight() + source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);

		canvas.drawBitmap(target, margin, 0, null);
		canvas.drawBitmap(source, offset.x, offset.y, null);
		canvas.save();
		canvas.restore();
		return resultBitmap;
	}

	public static String getBarcodeUrl(String barcode) {
		// The relative page path is appended directly to the configured network base URL, with no
		// separator added here.
		return AppPaths.INSTANCE.getNetworkBaseUrl() + getBarcodeHtmlPath(barcode);
	}

}
