package me.sydezo.android.xbase.util;

/**
 * The library's AppConfig under a name that does not clash with the app's AppConfig.
 */
public class AppConfig2 extends AppConfig {
}
