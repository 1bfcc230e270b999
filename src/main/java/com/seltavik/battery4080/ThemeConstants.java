package com.seltavik.battery4080;

/**
 * Holds constants related to the {@link MainActivity.DrawerItem}.
 */
public class ThemeConstants {
  /**
   * Index of the light theme entry in {@link MainActivity.DrawerItem}.
   */
  public static final int lightThemeIndex = MainActivity.DrawerItem.light_theme_select.ordinal();
}
