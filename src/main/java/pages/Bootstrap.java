/*
 * Pushes the first configured screen onto the native stack; AppConfig.init must run first.
 */
package pages;

public class Bootstrap {

    public static void start() {
        CacheManager.opened.push(AppConfig.screens[0]);
    }
}
