// Stand-in for Umeng feedback's resource lookup (com.umeng.fb.util.Res): it only remembers the package
// whose resources the feedback screens would use.
package com.umeng.fb.util;

public class Res {
    private static String packageName;

    public static void setPackageName(String name) {
        packageName = name;
    }
}
