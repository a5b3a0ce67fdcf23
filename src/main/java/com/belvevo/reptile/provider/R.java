package com.belvevo.reptile.provider;

/** Fake class that replaces the Android R class that is typically a
 * generated file in the assembly process.
 *
 */
public final class R {

    public static final class string {
        public static final int app_name = 0x7f06001b;

    }
    public static final class style {
        /**
                Base application theme, dependent on API level.
                 <p>Theme customizations available in newer API levels can go in
                 res/values-vXX/styles.xml, while customizations related to
                 backward-compatibility can go here.
                 
         */
        public static final int AppBaseTheme = 0x7f090003;

        /**
                Application theme.
                 All customizations that are NOT specific to a particular API-level can go here.
         */
        public static final int AppTheme = 0x7f09007c;

    }
}
