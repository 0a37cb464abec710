package com.telvatix.businesscall;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.telvatix.preferences.TeleconferencePreferences;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 导入手机通讯录，以及姓名的拼音、T9码和头像缩略图。
 * dump() copies the phone book into contact.db with DumpContactObserver's own dump pass, run on
 * the caller's thread, and records the import. The Hanzi-to-pinyin lookup is pinyin4j's.
 */
public class DumpContacts {

	private static final int THUMBNAIL_SIZE = 96;

	private static final HanyuPinyinOutputFormat PINYIN_FORMAT = new HanyuPinyinOutputFormat();
	static {
		PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		PINYIN_FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	private Context context;

	public DumpContacts(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * 把手机通讯录导入contact.db，完成后记下已导入。
	 * Runs on the caller's thread, so never call it on the UI thread. When the pass fails (it
	 * logs the error) the import is not recorded, and the dump-finish flag stays false so
	 * DumpContactObserver.getInst dumps again later.
	 */
	public void dump() {
		TeleconferencePreferences.load(context);
		TeleconferencePreferences.setDumpContactFinish(false);
		TeleconferencePreferences.save();

		DumpContactObserver observer = new DumpContactObserver(context, null);
		observer.new DumpThread().run();

		if (TeleconferencePreferences.isDumpContactFinish()) {
			TeleconferencePreferences.setImportContact(true);
			TeleconferencePreferences.save();
		}
	}

	/**
	 * 准备汉字转拼音。pinyin4j carries its own table, so no asset is read; this only loads that
	 * table ahead of the first name. The AssetManager is kept for the callers and not used.
	 */
	public static void getHAN_ZI(AssetManager assetManager) {
		PinyinHelper.toHanyuPinyinStringArray('\u4e2d');
	}

	/**
	 * 姓名转拼音
	 * @return [0] 全拼（排序用，如"张三"为"zhangsan"），[1] 首字母（如"zs"）
	 */
	public static String[] getPinYinFromFile(String name) {
		StringBuilder full = new StringBuilder();
		StringBuilder initials = new StringBuilder();
		if (name != null) {
			char prev = ' ';
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				String pinyin = toPinyin(c);
				if (pinyin != null) {
					// A Hanzi with several readings takes its first one.
					full.append(pinyin);
					initials.append(pinyin.charAt(0));
				} else if (Character.isLetterOrDigit(c)) {
					// Other letters and digits stay as they are; a word starts after a non-letter
					// or at a capital after a small letter ("JohnSmith" gives "js").
					boolean wordStart = !Character.isLetterOrDigit(prev) || toPinyin(prev) != null
							|| (Character.isUpperCase(c) && Character.isLowerCase(prev));
					full.append(Character.toLowerCase(c));
					if (wordStart) {
						initials.append(Character.toLowerCase(c));
					}
				}
				prev = c;
			}
		}
		return new String[] { full.toString(), initials.toString() };
	}

	private static String toPinyin(char c) {
		if (c < 0x80) {
			return null;
		}
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN_FORMAT);
			if (pinyins != null && pinyins.length > 0 && !TextUtils.isEmpty(pinyins[0])) {
				return pinyins[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 字母转成手机键盘上的数字，如"zs"为"97"。Digits and other characters stay as they are.
	 */
	public static String toT9Code(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = Character.toLowerCase(str.charAt(i));
			if (c >= 'a' && c <= 'z') {
				sb.append("22233344455566677778889999".charAt(c - 'a'));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 读取图片文件，缩小成头像缩略图（长边不超过96像素）
	 * @return 文件不存在或无法解码时为null
	 */
	public static Bitmap getThumbnail(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (opts.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE
				&& opts.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE) {
			sampleSize *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longSide = Math.max(width, height);
		if (longSide <= THUMBNAIL_SIZE) {
			return bitmap;
		}
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, width * THUMBNAIL_SIZE / longSide),
				Math.max(1, height * THUMBNAIL_SIZE / longSide), true);
		if (thumbnail != bitmap) {
			bitmap.recycle();
		}
		return thumbnail;
	}
}
