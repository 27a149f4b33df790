package androidx.startup;

/** The part of startup-runtime's generated R that its classes read; the value is pinned in res/values/public.xml. */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int androidx_startup = 2131361792;
    }
}
