/*
 * Keeps a process-wide stack of named spans, each with a generated id, and answers which span ids
 * a given module sees as its current span and its parent. The begin calls push an entry under
 * LOCK, or move an existing key to the top. endSpan removes the newest entry with that key. The
 * module queries walk the stack from newest to oldest and filter by each entry's module list and
 * isolation flag. A separate concurrent map holds default span ids per key; the stack operations
 * never touch it.
 */
package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class RumSpanUtil implements Proguard {

    private static final Object LOCK = new Object();
    /**
     * Ordered oldest to newest and guarded by LOCK; it holds at most one entry per key because
     * pushSpan, the only method that adds, first removes any entry with the same key.
     */
    private static final List<RumSpanEntry> ENTRIES = new ArrayList<>();
    private static final ConcurrentMap<String, String> defaultSpanCache = new ConcurrentHashMap<>();

    private RumSpanUtil() {
    }

    public static void beginSpan(String key) {
        beginSpan(key, null);
    }

    /**
     * A null modules list makes the span visible to every module, including a null module.
     */
    public static void beginSpan(String key, List<String> modules) {
        pushSpan(key, modules, false);
    }

    public static void beginIsolatedSpan(String key, List<String> modules) {
        pushSpan(key, modules, true);
    }

    public static void endSpan(String key) {
        synchronized (LOCK) {
            // Searches from the newest end; if the key is not found, nothing is removed.
            for (int i = ENTRIES.size() - 1; i >= 0; i--) {
                if (ENTRIES.get(i).key.equals(key)) {
                    ENTRIES.remove(i);
                    return;
                }
            }
        }
    }

    public static String currentSpanIdForModule(String module) {
        List<String> spans = visibleSpanIdsForModule(module);
        return spans.isEmpty() ? null : spans.get(0);
    }

    public static String currentParentSpanIdForModule(String module) {
        List<String> spans = visibleSpanIdsForModule(module);
        return spans.size() < 2 ? null : spans.get(1);
    }

    private static void pushSpan(String key, List<String> modules, boolean isolated) {
        // The id is built outside the lock; beginning an existing key again drops the old entry
        // and appends a fresh one with a new id at the top.
        RumSpanEntry entry = new RumSpanEntry(key, createSpanId(key), modules, isolated);
        synchronized (LOCK) {
            Iterator<RumSpanEntry> iterator = ENTRIES.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().key.equals(key)) {
                    iterator.remove();
                    break;
                }
            }
            ENTRIES.add(entry);
        }
    }

    private static List<String> visibleSpanIdsForModule(String module) {
        synchronized (LOCK) {
            if (ENTRIES.isEmpty()) {
                return Collections.emptyList();
            }
            List<String> visibleSpanIds = new ArrayList<>();
            // Walks newest first. With the stack A(null modules), B(isolated, [net]), C(null
            // modules), module net gets [C, B] and stops at B, while module ui skips B and gets
            // [C, A].
            for (int i = ENTRIES.size() - 1; i >= 0; i--) {
                RumSpanEntry entry = ENTRIES.get(i);
                if (entry.isolated) {
                    // An isolated span is seen only by the modules it lists; for those modules it
                    // is the last id returned, which hides every older span.
                    if (module != null && entry.modules != null && entry.modules.contains(module)) {
                        visibleSpanIds.add(entry.spanId);
                        return visibleSpanIds;
                    }
                    continue;
                }
                // A non-isolated span that has a module list is seen only by non-null modules in
                // that list.
                if (entry.modules == null || (module != null && entry.modules.contains(module))) {
                    visibleSpanIds.add(entry.spanId);
                }
            }
            return visibleSpanIds;
        }
    }

    private static String createSpanId(String key) {
        // A key of login gives login: followed by 32 lowercase hex digits.
        return key + ":" + UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
    }

    /**
     * Clears only the stack; the default span map keeps its contents.
     */
    static void clearForTests() {
        synchronized (LOCK) {
            ENTRIES.clear();
        }
    }

    public static String createDefaultSpanId(String key) {
        // The prefix is always default, not the key; a second call for the same key replaces the
        // cached id.
        String spanId = createSpanId("default");
        defaultSpanCache.put(key, spanId);
        return spanId;
    }

    public static String getDefaultSpanId(String key) {
        // Returns null when no default id was created for the key or it has been removed.
        return defaultSpanCache.get(key);
    }

    public static String removeDefaultSpanId(String key) {
        return defaultSpanCache.remove(key);
    }

    private static final class RumSpanEntry {
        private final String key;
        private final String spanId;
        private final List<String> modules;
        private final boolean isolated;

        private RumSpanEntry(String key, String spanId, List<String> modules, boolean isolated) {
            this.key = key;
            this.spanId = spanId;
            this.modules = modules;
            this.isolated = isolated;
        }
    }
}
