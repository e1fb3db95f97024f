package pages;

import java.util.ArrayDeque;
import java.util.Deque;

// The native tab's opened screens, newest first.
public class CacheManager {

    /**
     * It is static, so the stack outlives any fragment. push and peek both work at the front.
     */
    static final Deque<String> opened = new ArrayDeque<>();

    public static void clear() {
        opened.clear();
    }
}
