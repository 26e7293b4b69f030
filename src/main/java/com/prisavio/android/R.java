package com.prisavio.android;

public final class R {
    private R() {}

    public static final class style {
        public static int PrisavioTheme = 0x7f040000;

        private style() {}
    }
}
