/*
 * Builds the scrollable list of one host platform's shortcuts from RemoteShortcuts.catalogue and
 * passes a tapped item to the send callback. platform(...) has to be called before create(),
 * because create reads the field once when it builds the rows. A long press opens a one-checkbox
 * dialog; each toggle writes the pin through store and then runs changed. At most one dialog is
 * held at a time: pin dismisses the previous one, and close() dismisses the current one.
 */
package cn.belbezo.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/** The ⋯ list of the host platform's shortcuts: a tap sends one, a long press pins it. */
final class RemoteShortcutPanel {
    final RemoteShortcuts store;
    private final Context context;
    private final MobileUi ui;
    private final Consumer<RemoteShortcuts.Item> send;
    private final Runnable changed;
    /**
     * Stays "unknown" until platform() is called; catalogue has no "unknown" items, so create()
     * would then build an empty list.
     */
    private String platform = "unknown";
    /**
     * The open pin dialog, or null; kept so that close() and the next pin() can dismiss it.
     */
    private AlertDialog dialog;

    RemoteShortcutPanel(Context context, MobileUi ui, Consumer<RemoteShortcuts.Item> send,
                        Runnable changed) {
        this.context = context;
        this.ui = ui;
        this.send = send;
        this.changed = changed;
        store = new RemoteShortcuts(context);
    }

    /** platform is already one of RemoteShortcuts.platform's names. */
    void platform(String platform) {
        this.platform = platform;
    }

    /**
     * Builds a fresh view on every call from the platform at that moment; rows built earlier keep
     * the items they were made with.
     */
    View create() {
        // The list sits on the keyboard's own background, light or dark, not on the theme's.
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        LinearLayout list = ui.column();

        for (RemoteShortcuts.Item item : RemoteShortcuts.catalogue(platform)) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.dp(16), 0, ui.dp(16), 0);
            TextView title = ui.text(item.title(), 15, false);
            title.setTextColor(dark ? 0xFFffffff : 0xFF202124);
            row.addView(title, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView chord = ui.text(item.chord(), 13, false);
            chord.setTextColor(dark ? 0xFFbdc1c6 : 0xFF5f6368);
            row.addView(chord);
            row.setOnClickListener(view -> send.accept(item));
            // Returning true consumes the long press, so the row's click listener does not also
            // send the item.
            row.setOnLongClickListener(view -> {
                pin(item);
                return true;
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(48)));
        }

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }

    /**
     * The checkbox starts from store's current state, and each toggle is saved at once, so there
     * is no confirm button.
     */
    private void pin(RemoteShortcuts.Item item) {
        close();
        dialog = new AlertDialog.Builder(context)
                .setTitle(item.title() + "  " + item.chord())
                .setMultiChoiceItems(new String[]{L10n.tr("快捷键")},
                        new boolean[]{store.isPinned(item)}, (shown, which, checked) -> {
                            store.setPinned(item, checked);
                            // changed runs after the write, so anything it refreshes already sees
                            // the new pin.
                            changed.run();
                        })
                .show();
    }

    /** The dialog would outlive the keyboard it belongs to, so closing the keyboard ends it. */
    void close() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second close() a no-op.
            dialog = null;
        }
    }
}
