package org.galralix.whatsnew;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int screen_1 = 0x7f08031f;
        public static final int screen_2 = 0x7f080320;
        public static final int screen_3 = 0x7f080321;
        private drawable() {}
    }

    public static final class raw {
        public static final int whats_new = 0x7f110007;
        private raw() {}
    }

    public static final class string {
        public static final int whats_new_navigation_done = 0x7f12041f;
        public static final int whats_new_navigation_next = 0x7f120420;
        public static final int whats_new_navigation_previous = 0x7f120421;
        public static final int whats_new_title = 0x7f120422;
        private string() {}
    }
}
