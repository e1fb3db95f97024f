package pages;

// The native tab's settings: the screens it steps through, first to last.
public class AppConfig {

    static String[] screens;

    public static void init() {
        // Must run before Bootstrap.start or NativeFragment, which index into screens.
        screens = new String[]{"預約查詢", "選擇門診時段", "確認預約"};
    }
}
