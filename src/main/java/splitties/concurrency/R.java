package splitties.concurrency;

public final class R {

    public static final class bool {
        public static final int use_stdlib_if_unchecked;

        static {
            use_stdlib_if_unchecked = 2131034117;
        }
    }

    public static final class integer {
        public static final int mode_check = 2131361817;
        public static final int mode_report = 2131361818;
        public static final int mode_unchecked = 2131361819;
        public static final int splitties_concurrency_mode;

        static {
            splitties_concurrency_mode = 2131361821;
        }
    }

    public static final class string {
        public static final int app_name = 2131689517;
    }
}
