package androidx.work;

/** The part of work-runtime's generated R that its classes read; the value is pinned in res/values/public.xml. */
public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int workmanager_test_configuration = 2130837504;
    }
}
