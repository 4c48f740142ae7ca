package cn.belbezo.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The host platforms' shortcuts and the user's pins among them, kept across restarts. */
final class RemoteShortcuts {
    /** Pinned until the user changes that platform's pins. */
    private static final Set<String> DEFAULT_PINS = Set.of("复制", "粘贴", "撤销");

    private static final List<Item> CATALOGUE = List.of(
            new Item("windows", "复制", 'C', false, 17),
            new Item("windows", "粘贴", 'V', false, 17),
            new Item("windows", "剪切", 'X', false, 17),
            new Item("windows", "撤销", 'Z', false, 17),
            new Item("windows", "全选", 'A', false, 17),
            new Item("windows", "切换窗口", 9, false, 18),
            new Item("windows", "显示桌面", 'D', false, 91),
            new Item("windows", "锁定", 'L', false, 91),
            new Item("windows", "任务管理器", 27, false, 17, 16),
            new Item("windows", "关闭", 115, false, 18),
            // Windows does not let a program fake Ctrl+Alt+Del, so the host raises it as a
            // service request instead of pressing keys.
            new Item("windows", "安全选项", 46, true, 17, 18),
            new Item("mac", "复制", 'C', false, 91),
            new Item("mac", "粘贴", 'V', false, 91),
            new Item("mac", "剪切", 'X', false, 91),
            new Item("mac", "撤销", 'Z', false, 91),
            new Item("mac", "全选", 'A', false, 91),
            new Item("mac", "切换应用", 9, false, 91),
            new Item("mac", "关闭", 'W', false, 91),
            new Item("mac", "锁定", 'Q', false, 17, 91),
            new Item("linux", "复制", 'C', false, 17),
            new Item("linux", "粘贴", 'V', false, 17),
            new Item("linux", "剪切", 'X', false, 17),
            new Item("linux", "撤销", 'Z', false, 17),
            new Item("linux", "全选", 'A', false, 17),
            new Item("linux", "切换窗口", 9, false, 18),
            new Item("linux", "关闭", 115, false, 18),
            new Item("linux", "锁定", 'L', false, 91),
            new Item("linux", "显示桌面", 'D', false, 91));

    private final SharedPreferences prefs;

    RemoteShortcuts(Context context) {
        prefs = context.getSharedPreferences("shortcuts", Context.MODE_PRIVATE);
    }

    static String platform(String reported) {
        String name = reported == null ? "" : reported.toLowerCase(Locale.ROOT);
        // "darwin" contains "win", so the Apple names are checked first.
        if (name.contains("mac") || name.contains("darwin")) {
            return "mac";
        }
        if (name.contains("win")) {
            return "windows";
        }
        return name.contains("linux") ? "linux" : "unknown";
    }

    /** The name a key carries on the host's own keyboard; keys other than modifiers by label. */
    static String modifierName(int vk, String platform) {
        boolean mac = platform.equals("mac");
        switch (vk) {
            case 91:
                return mac ? "⌘" : platform.equals("linux") ? "Super" : "Win";
            case 18:
                return mac ? "⌥" : "Alt";
            case 17:
                return "Ctrl";
            case 16:
                return "Shift";
            case 9:
                return "Tab";
            case 27:
                return "Esc";
            case 46:
                return "Del";
            default:
                // F1 is VK 112; letters are their own upper-case character.
                return vk >= 112 && vk <= 123 ? "F" + (vk - 111) : String.valueOf((char) vk);
        }
    }

    static List<Item> catalogue(String platform) {
        List<Item> items = new ArrayList<>();
        for (Item item : CATALOGUE) {
            if (item.platform.equals(platform)) {
                items.add(item);
            }
        }
        return items;
    }

    List<Item> pinned(String platform) {
        List<Item> items = new ArrayList<>();
        for (Item item : catalogue(platform)) {
            if (isPinned(item)) {
                items.add(item);
            }
        }
        return items;
    }

    boolean isPinned(Item item) {
        return prefs.getStringSet(item.platform, DEFAULT_PINS).contains(item.title);
    }

    void setPinned(Item item, boolean pinned) {
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> pins = new HashSet<>(prefs.getStringSet(item.platform, DEFAULT_PINS));
        if (pinned) {
            pins.add(item.title);
        } else {
            pins.remove(item.title);
        }
        prefs.edit().putStringSet(item.platform, pins).apply();
    }

    static final class Item {
        final String platform;
        final int key;
        final int[] modifiers;
        /** Sent as the secure attention sequence rather than as keys. */
        final boolean service;
        /** The Chinese literal, also the item's id among its platform's pins. */
        private final String title;

        private Item(String platform, String title, int key, boolean service, int... modifiers) {
            this.platform = platform;
            this.title = title;
            this.key = key;
            this.service = service;
            this.modifiers = modifiers;
        }

        String title() {
            return L10n.tr(title);
        }

        /** "Ctrl+Alt+Del"; a one-symbol name such as ⌘ is joined without "+", as Macs print it. */
        String chord() {
            StringBuilder chord = new StringBuilder();
            for (int modifier : modifiers) {
                String name = modifierName(modifier, platform);
                chord.append(name).append(name.length() == 1 ? "" : "+");
            }
            return chord.append(modifierName(key, platform)).toString();
        }
    }
}
