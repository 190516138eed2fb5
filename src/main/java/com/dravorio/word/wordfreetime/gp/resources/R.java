package com.dravorio.word.wordfreetime.gp.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int notify_icon_small = 2131231050;

        private drawable() {
        }
    }

    public static final class raw {
        public static final int boing = 2131820547;

        private raw() {
        }
    }

    public static final class xml {
        public static final int backup_rule = 2132082689;
        public static final int network_security_config = 2132082691;
        public static final int tasdk_version = 2132082692;

        private xml() {
        }
    }
}
