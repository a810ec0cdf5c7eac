package me.sydezo.android.xbase.util;

/**
 * storageFolder names the folder used by StorageUtils.getAppDirectory; if null, the folder is named
 * null.
 */
public class AppConfig {

	public static final String SETTINGS_NAME = "setting";
	/**
	 * 外部存储下用于文件缓存的文件夹名
	 */
	public static String storageFolder;

	public static boolean debugMode = false;
}
