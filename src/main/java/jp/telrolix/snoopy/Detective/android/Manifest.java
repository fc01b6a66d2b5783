/*
 * Exposes one permission name string as a constant under Manifest.permission.
 */
package jp.telrolix.snoopy.Detective.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String SYSTEM_UI_VISIBILITY_EXTENSIONS="com.sonymobile.permission.SYSTEM_UI_VISIBILITY_EXTENSIONS";
    }
}
