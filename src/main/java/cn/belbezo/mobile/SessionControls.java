package cn.belbezo.mobile;

import android.content.Context;
import android.widget.LinearLayout;

/** The small bar over the remote video: keyboard toggle and game-key editing. */
final class SessionControls extends LinearLayout {
    /** What the keyboard sends to the host. */
    interface Actions {
        /** Replaces removedBefore characters before the host's cursor with insert. */
        boolean textEdit(int removedBefore, String insert);
        void key(int code);
        void secureAttention();
        void chord(int key, int[] modifiers);
        void text(String text);
        /** Whether characters go to the host as text rather than as key presses. */
        boolean layoutTextEnabled();
    }

    SessionControls(Context context, MobileUi ui, RemoteKeyboard keyboard, GamePadView pad) {
        super(context);
        setBackground(ui.background(0x99202124, 8));
        addView(ui.action("⌨", 0xFFFFFFFF, keyboard::toggle));
        addView(ui.action(L10n.tr("游戏按键"), 0xFFFFFFFF, () -> pad.setEditing(true)));
    }
}
