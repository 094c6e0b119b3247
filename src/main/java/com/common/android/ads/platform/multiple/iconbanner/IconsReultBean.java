/*
 * Holds image file paths; IconsPath maps integer keys to paths and, being a ConcurrentHashMap,
 * rejects null keys or values.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IconsReultBean {
    public String buttonImagePath;
    public String defaultAppIconPath;
    public String smallButtonImagePath;
    public Map<Integer, String> IconsPath = new ConcurrentHashMap<>();
}
