/*
 * Implements an on-screen keyboard bar for a remote session: a toolbar strip over a hidden
 * one-pixel editor, plus an optional key area below it. In system mode the device input method
 * types through the editor, and pinned shortcuts show as quick keys. In computer mode the IME is
 * hidden and a drawn grid (letters, symbols/functions, or the shortcut panel) sends Windows
 * virtual-key codes and chords through the actions object. Switching modes drives IME show/hide
 * through window-insets animation control, and a revision counter discards stale callbacks. The
 * host must feed IME insets into updateInsets, and it is told through the changed runnable
 * whenever state or preferred height moves.
 */
package cn.belbezo.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimationControlListener;
import android.view.WindowInsetsAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Vertical layout that starts hidden; open, close and toggle drive its visibility, and the host
 * reads isOpen, isComputer, bottomInset and preferredHeight to lay it out.
 */
final class RemoteKeyboard extends LinearLayout {
    private static final int REPEAT_DELAY_MS = 400;
    private static final int REPEAT_INTERVAL_MS = 60;

    private final MobileUi ui;
    private final SessionControls.Actions actions;
    private final Runnable changed;
    final RemoteKeyboardInput editor;
    private final LinearLayout toolbar;
    private final TextView switchButton;
    private final TextView panelTitle;
    private final TextView lettersButton;
    private final TextView functionsButton;
    private final LinearLayout quickKeys;
    private final LinearLayout keys;
    private final RemoteShortcutPanel shortcutPanel;
    private final HorizontalScrollView quickScroll;

    /**
     * Mode flags: computer picks the drawn key area over the system IME, shortcuts picks the
     * shortcut panel inside it, and functions picks the symbol page over the letter page.
     */
    private boolean opened;
    private boolean computer;
    private boolean shortcuts;
    private boolean functions;
    /**
     * While switching is true, targetComputer holds the mode being switched to; finishSwitch or
     * close ends the switch.
     */
    private boolean switching;
    private boolean targetComputer;
    private boolean imeVisible;
    /**
     * Bumped by cancelTransition so that IME callbacks captured under an older value do nothing.
     */
    private int revision;
    private int imeHeight;
    private int navigationBottom;
    /**
     * Width and height the key grid was last built for; zero forces a rebuild.
     */
    private int layoutWidth;
    private int layoutHeight;
    /**
     * Last insets seen by updateInsets, used to drop repeated identical reports; -1 makes the
     * first report always count.
     */
    private int lastInsetsHeight = -1;
    private int lastInsetsKey;
    private String hostPlatform = "unknown";
    /**
     * Set while the IME is shown only to learn its height for the current screen size.
     */
    private boolean measuring;
    /**
     * Signal of the running IME inset animation, or null when none is in flight.
     */
    private CancellationSignal transition;
    /**
     * Active one-shot modifier codes; insertion order is the order they are sent in a chord.
     */
    private final Set<Integer> modifiers = new LinkedHashSet<>();
    /**
     * Learned IME heights in pixels, keyed by sizeKey.
     */
    private final SparseIntArray heights = new SparseIntArray();
    private final Map<String, TextView> keyViews = new HashMap<>();
    /**
     * Auto-repeat state for backspace and Del: the pressed view, the pointer that pressed it, and
     * the key code plus modifier snapshot to resend.
     */
    private TextView repeatView;
    private int repeatPointer;
    private int repeatCode;
    private int[] repeatModifiers = new int[0];
    private final Runnable repeatAction = this::repeatKey;
    RemoteKeyboard(Context context, MobileUi ui, SessionControls.Actions actions, Runnable changed) {
        super(context);
        this.ui = ui;
        this.actions = actions;
        this.changed = changed;
        setOrientation(VERTICAL);
        setVisibility(GONE);
        setClickable(true);
        // The editor forwards system-keyboard text edits and raw keys straight to the session
        // actions.
        editor = new RemoteKeyboardInput(context, new RemoteKeyboardInput.Sender() {
            @Override
            public boolean edit(int removedBefore, String insert) {
                return actions.textEdit(removedBefore, insert);
            }

            @Override
            public void key(int code) {
                actions.key(code);
            }
        });
        // Changes in the shortcut panel rebuild the bar, so pinned quick keys stay current, and
        // notify the host.
        shortcutPanel = new RemoteShortcutPanel(context, ui, this::sendShortcut, () -> {
            render();
            changed.run();
        });

        FrameLayout strip = new FrameLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(44)));
        // The editor is one pixel and added before the toolbar, so the toolbar draws over it while
        // it still holds IME focus.
        strip.addView(editor, new FrameLayout.LayoutParams(1, 1, Gravity.BOTTOM));
        toolbar = ui.row();
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(ui.dp(6), 0, ui.dp(6), 0);
        strip.addView(toolbar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The switch button always leaves the shortcut panel, then toggles between system and
        // computer keyboard.
        switchButton = button(L10n.tr("电脑键盘"), () -> {
            shortcuts = false;
            switchKeyboard();
        });
        switchButton.setPadding(ui.dp(8), 0, ui.dp(8), 0);
        toolbar.addView(switchButton, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        LinearLayout center = ui.row();
        center.setGravity(Gravity.CENTER);
        toolbar.addView(center, new LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1));
        quickScroll = new HorizontalScrollView(context);
        quickScroll.setHorizontalScrollBarEnabled(false);
        quickKeys = ui.row();
        quickScroll.addView(quickKeys);
        center.addView(quickScroll, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        panelTitle = ui.text(L10n.tr("快捷键"), 13, false);
        panelTitle.setGravity(Gravity.CENTER);
        center.addView(panelTitle, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        lettersButton = button(L10n.tr("字母数字"), () -> page(false));
        functionsButton = button(L10n.tr("符号功能"), () -> page(true));
        center.addView(lettersButton, new LayoutParams(
                LayoutParams.WRAP_CONTENT, ui.dp(32)));
        center.addView(functionsButton, new LayoutParams(
                LayoutParams.WRAP_CONTENT, ui.dp(32)));
        // The ⋯ button opens the shortcut panel, switching to computer mode first if needed.
        TextView more = button("⋯", this::showShortcuts);
        more.setContentDescription(L10n.tr("更多快捷键"));
        toolbar.addView(more, new LayoutParams(
                ui.dp(44), ui.dp(44)));
        FrameLayout hide = new FrameLayout(context);
        hide.setContentDescription(L10n.tr("收起键盘"));
        hide.setClickable(true);
        hide.setFocusable(true);
        hide.addView(ui.icon("keyboard_hide", foreground()), new FrameLayout.LayoutParams(
                ui.dp(24), ui.dp(24), Gravity.CENTER));
        hide.setOnClickListener(view -> {
            feedback(view);
            close();
        });
        toolbar.addView(hide, new LayoutParams(ui.dp(44), ui.dp(44)));
        keys = ui.column();
        keys.setPadding(ui.dp(3), ui.dp(4), ui.dp(3), ui.dp(4));
        // Height 0 with weight 1 lets the key area take whatever height remains under the 44dp
        // strip.
        addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        render();
    }

    private boolean dark() {
        return (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private int foreground() {
        return dark() ? 0xFFffffff : 0xFF202124;
    }

    /**
     * Builds a toolbar-style button whose click plays keyboard haptic feedback before running the
     * action; keyRow reuses it for every drawn key.
     */
    private TextView button(String title, Runnable action) {
        TextView view = ui.action(title, foreground(), action);
        view.setTypeface(Typeface.DEFAULT);
        view.setTextSize(13);
        view.setMinHeight(0);
        view.setPadding(ui.dp(8), 0, ui.dp(8), 0);
        view.setOnClickListener(control -> {
            feedback(control);
            action.run();
        });
        return view;
    }

    private void feedback(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    boolean isOpen() {
        return opened;
    }

    boolean isComputer() {
        return computer;
    }

    /**
     * Normalizes the host platform name and passes it to the shortcut panel; re-rendering swaps
     * pinned shortcuts and the Win/Alt labels.
     */
    void setPlatform(String platform) {
        hostPlatform = RemoteShortcuts.platform(platform);
        shortcutPanel.platform(hostPlatform);

        if (opened) {
            render();
        }
    }
    /**
     * Only in system mode does the IME cover content; in computer mode the bar's own height
     * already accounts for the key area.
     */
    int bottomInset() {
        return opened && !computer ? imeHeight : 0;
    }

    // Measured IME heights are remembered per screen size in dp.
    private int sizeKey() {
        // Packs width and height in dp into one int, for example 411 by 891 gives 4110891; this
        // stays unique while height is below 10000.
        Configuration config = getResources().getConfiguration();
        return config.screenWidthDp * 10000 + config.screenHeightDp;
    }

    /**
     * Uses the learned IME height for this screen size when present, so the drawn keys take the
     * IME's place, else 200dp in landscape or 280dp in portrait.
     */
    private int keyAreaHeight() {
        int height = heights.get(sizeKey(), 0);

        if (height == 0) {
            Configuration config = getResources().getConfiguration();
            height = ui.dp(config.screenWidthDp > config.screenHeightDp ? 200 : 280);
        }

        // The parent's measured height minus the 44dp strip caps the key area; before the parent
        // is measured this goes negative and the cap is skipped.
        int parent = getParent() instanceof View
                ? ((View) getParent()).getMeasuredHeight() - ui.dp(44) : height;

        return parent > 0 ? Math.min(height, parent) : height;
    }

    /**
     * The 44dp strip, plus the key area height in computer mode only.
     */
    int preferredHeight() {
        return ui.dp(44) + (computer ? keyAreaHeight() : 0);
    }

    void toggle() {
        if (opened) {
            close();
        } else {
            open();
        }
    }

    /**
     * Always opens in system mode with no modifiers; the IME is requested on the next frame so the
     * view is visible and attached first.
     */
    void open() {
        opened = true;
        shortcuts = false;
        computer = false;
        modifiers.clear();
        setVisibility(VISIBLE);
        render();
        changed.run();
        post(() -> {
            if (opened && !computer) {
                changeIme(true, false, false);
            }
        });
    }

    /**
     * Stops repeat and closes the panel even when already closed; returns true only if the
     * keyboard was open.
     */
    boolean close() {
        stopRepeat();
        shortcutPanel.close();

        if (!opened) {
            return false;
        }

        opened = false;
        switching = false;
        measuring = false;
        cancelTransition();
        modifiers.clear();
        editor.stop();

        // Hides the IME using this view's window token, whichever view holds input focus.
        getContext().getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(getWindowToken(), 0);
        setVisibility(GONE);
        changed.run();
        return true;
    }

    void resetContext() {
        editor.finishInputContext();
    }

    private void page(boolean advanced) {
        functions = advanced;
        render();
    }

    /**
     * Leaving system mode is refused while a composition is pending or the editor cannot prepare;
     * a second request during a switch is ignored.
     */
    private void switchKeyboard() {
        if (!opened || switching || !computer && !prepareShortcut()) {
            return;
        }

        stopRepeat();
        targetComputer = !computer;
        switching = true;
        modifiers.clear();

        // Going to computer mode shows the key area at once; going back restarts the editor and
        // waits for the IME to report visible before setting computer false.
        if (targetComputer) {
            editor.pause();
            computer = true;
            render();
            changed.run();
        } else {
            editor.start();
        }

        // On API 30+ with hardware acceleration, the IME hide waits for a frame commit; the
        // revision check drops it if another transition started meanwhile.
        if (targetComputer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && isHardwareAccelerated()) {
            // Hide the IME only after the key area has been drawn.
            int expected = revision;
            getViewTreeObserver().registerFrameCommitCallback(() -> post(() -> {
                if (opened && switching && targetComputer && expected == revision) {
                    changeIme(false, true, false);
                }
            }));
            invalidate();
        } else {
            // Without frame commit callbacks, the IME is shown or hidden immediately toward the
            // target mode.
            changeIme(!targetComputer, true, false);
        }
    }

    private boolean prepareShortcut() {
        if (computer) {
            return true;
        }

        // Shortcuts and mode switches would cut across an unfinished IME composition, so the user
        // is asked to pick or cancel it first.
        if (editor.hasPendingComposition()) {
            Toast.makeText(getContext(), L10n.tr("请先选词或取消组词"),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return editor.prepareShortcut();
    }

    /**
     * In computer mode ⋯ toggles: from the key grid it opens the panel, and from the panel it
     * switches back to the system keyboard.
     */
    private void showShortcuts() {
        if (!opened || switching) {
            return;
        }

        if (computer) {
            if (shortcuts) {
                switchKeyboard();
                return;
            }

            shortcuts = true;
            modifiers.clear();
            render();
            changed.run();
        } else {
            shortcuts = true;
            switchKeyboard();
        }
    }

    /**
     * Ignores items for another platform; service items send a secure-attention request instead of
     * a chord, and the item carries its own modifiers.
     */
    private void sendShortcut(RemoteShortcuts.Item item) {
        if (!opened || switching || !item.platform.equals(hostPlatform)
                || !prepareShortcut()) {
            return;
        }

        modifiers.clear();

        if (item.service) {
            actions.secureAttention();
        } else {
            actions.chord(item.key, item.modifiers);
        }
    }

    /**
     * Ends a switch once the IME has reached the target state, applying computer mode only if it
     * is not already set, which covers the return to system mode.
     */
    private void finishSwitch() {
        if (!switching) {
            return;
        }

        switching = false;
        if (computer != targetComputer) {
            computer = targetComputer;
            render();
        }
        changed.run();
    }

    /**
     * Called by the host with the IME inset height, its visibility and the navigation bar inset;
     * identical repeats for the same screen size return early.
     */
    void updateInsets(int height, boolean visible, int navigation) {
        int key = sizeKey();
        if (lastInsetsHeight == height && lastInsetsKey == key
                && imeVisible == visible && navigationBottom == navigation) {
            return;
        }

        lastInsetsHeight = height;
        lastInsetsKey = key;
        navigationBottom = navigation;
        // IME height is only used on API 30+; below that bottomInset reports 0.
        imeHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Math.max(0, height) : 0;
        boolean hadIme = imeVisible;
        imeVisible = visible;

        // Heights of 80dp or less are not taken as a real IME; a valid height ends a measuring
        // pass and the IME is then hidden again for computer mode.
        if (visible && height > ui.dp(80)) {
            heights.put(sizeKey(), height);
            if (measuring) {
                measuring = false;
                post(() -> {
                    if (opened && computer) {
                        changeIme(false, true, false);
                    }
                });
            }
        }

        // A switch to computer finishes once the IME is hidden, and a switch to system once it is
        // visible and taller than 80dp.
        if (switching && visible != targetComputer && (!visible || height > ui.dp(80))) {
            finishSwitch();
        }

        // In system mode, the IME going away on its own, with no switch or controlled animation
        // running, closes the whole keyboard.
        if (opened && !computer && !switching && hadIme && !visible && transition == null) {
            close();
            return;
        }

        if (opened) {
            renderKeysIfNeeded(getMeasuredWidth());
            changed.run();
        }
    }

    private void cancelTransition() {
        // Bumping revision first makes every callback from the cancelled animation see a mismatch
        // and do nothing.
        revision++;
        CancellationSignal previous = transition;

        if (previous != null) {
            transition = null;
            previous.cancel();
        }
    }

    /**
     * show asks for the IME to end visible; measure briefly shows it to learn its height, then
     * hides it; animated uses inset animation control when the platform supports it.
     */
    private void changeIme(boolean show, boolean animated, boolean measure) {
        cancelTransition();
        if (!opened) {
            return;
        }

        // In measure mode the editor only takes focus, so the IME opens without restarting the
        // editor's input.
        measuring = measure;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && animated && getWindowInsetsController() != null) {
            if (show) {
                editor.start();
            } else if (measure) {
                editor.requestFocus();
            }

            int expected = revision;
            transition = new CancellationSignal();
            getWindowInsetsController().controlWindowInsetsAnimation(
                    WindowInsets.Type.ime(), 0, null, transition,
                    new WindowInsetsAnimationControlListener() {
                        @Override
                        public void onReady(WindowInsetsAnimationController animation,
                                            int type) {
                            if (expected != revision || !opened) {
                                animation.finish(false);
                                return;
                            }

                            // Shown-state bottom inset minus the navigation bar gives the IME
                            // height; for example 900px inset and 48px navigation gives 852px,
                            // stored if above 80dp.
                            int height = animation.getShownStateInsets().bottom
                                    - navigationBottom;
                            if (height > ui.dp(80)) {
                                heights.put(sizeKey(), height);
                                measuring = false;

                                if (!measure) {
                                    imeHeight = show ? height : 0;
                                    finishSwitch();
                                }

                                // A measure pass finishes hidden once its height is known; a
                                // normal request finishes at the requested state.
                                animation.finish(show && !measure);
                            } else if (measure) {
                                animation.finish(true);
                            } else {
                                animation.finish(show);
                            }

                            renderKeysIfNeeded(getMeasuredWidth());
                            changed.run();
                        }

                        @Override
                        public void onFinished(
                                WindowInsetsAnimationController animation) {
                            // Only the current transition may clear the field; an older one
                            // finishing must not drop a newer signal.
                            if (expected == revision) {
                                transition = null;
                            }
                        }

                        @Override
                        public void onCancelled(
                                WindowInsetsAnimationController animation) {
                            if (expected != revision) {
                                return;
                            }

                            transition = null;
                            if (opened) {
                                // If controlled animation is cancelled, the plain show or hide
                                // path is used instead.
                                normalIme(show || measure);
                            }
                        }
                    });
            return;
        }

        normalIme(show || measure);
    }

    /**
     * Shows or hides the IME without animation; in computer mode showing only focuses the editor,
     * otherwise the editor is started first.
     */
    private void normalIme(boolean show) {
        InputMethodManager manager = getContext().getSystemService(
                InputMethodManager.class);

        if (show) {
            if (computer) {
                editor.requestFocus();
            } else {
                editor.start();
            }
            manager.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        }
    }
    /**
     * Rebuilds the strip for the current mode and page, then resets the cached key-area size so
     * the grid is rebuilt too.
     */
    private void render() {
        setBackgroundColor(dark() ? 0xFF202124 : 0xFFe8eaed);
        switchButton.setText(L10n.tr(computer ? "系统键盘" : "电脑键盘"));
        switchButton.setTextColor(foreground());
        lettersButton.setVisibility(computer && !shortcuts ? VISIBLE : GONE);
        functionsButton.setVisibility(computer && !shortcuts ? VISIBLE : GONE);
        // Pinned quick shortcuts appear only in system mode; computer mode shows the page buttons
        // or the panel title instead.
        quickScroll.setVisibility(computer ? GONE : VISIBLE);
        panelTitle.setVisibility(computer && shortcuts ? VISIBLE : GONE);
        panelTitle.setTextColor(foreground());
        quickKeys.removeAllViews();

        for (RemoteShortcuts.Item item : shortcutPanel.store.pinned(hostPlatform)) {
            TextView view = button(item.title(), () -> sendShortcut(item));
            view.setContentDescription(item.title() + ", " + item.chord());
            quickKeys.addView(view, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, ui.dp(44)));
        }

        for (TextView view : new TextView[]{lettersButton, functionsButton}) {
            // The selected page button is the one matching functions: the letters button when
            // false, the functions button when true.
            boolean selected = (view == functionsButton) == functions;
            view.setSelected(selected);
            view.setTextColor(selected
                    ? (dark() ? 0xFFa8c7fa : 0xFF185abc)
                    : foreground());
            view.setBackground(ui.background(
                    selected ? (dark() ? 0xFF394457 : 0xFFd2e3fc) : 0,
                    6));
        }

        keys.setVisibility(computer ? VISIBLE : GONE);
        layoutWidth = layoutHeight = 0;
        renderKeysIfNeeded(getMeasuredWidth());
    }

    /**
     * Rebuilds the key area only when computer mode is active and its width or key-area height has
     * changed.
     */
    private void renderKeysIfNeeded(int width) {
        if (!computer) {
            return;
        }

        int height = keyAreaHeight();
        if (layoutWidth == width && layoutHeight == height) {
            return;
        }

        layoutWidth = width;
        layoutHeight = height;
        // Old key views are removed, so any running repeat and the key-view map are dropped first.
        stopRepeat();
        keyViews.clear();
        keys.removeAllViews();

        if (shortcuts) {
            keys.addView(shortcutPanel.create(), new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return;
        }

        // Landscape fits all twelve function keys on one row, while portrait splits them six and
        // six.
        boolean landscape = getResources().getConfiguration().screenWidthDp
                > getResources().getConfiguration().screenHeightDp;
        String[][] rows;

        if (!functions) {
            rows = new String[][]{
                    {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                    {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
                    {"a", "s", "d", "f", "g", "h", "j", "k", "l"}};
        } else if (landscape) {
            rows = new String[][]{
                    {"`", "-", "=", "[", "]", "\\", ";", "'", ",", ".", "/"},
                    {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"},
                    {"Esc", "Tab", "Caps", "Ins", "Del", "Home", "End"}};
        } else {
            rows = new String[][]{
                    {"`", "-", "=", "[", "]", "\\", ";", "'", ",", ".", "/"},
                    {"F1", "F2", "F3", "F4", "F5", "F6"},
                    {"F7", "F8", "F9", "F10", "F11", "F12"},
                    {"Esc", "Tab", "Caps", "Ins", "Del", "Home", "End"}};
        }

        LinearLayout grid = ui.column();
        keys.addView(grid, new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));

        for (String[] line : rows) {
            grid.addView(keyRow(line), new LayoutParams(
                    LayoutParams.MATCH_PARENT, 0, 1));
        }

        // The two bottom rows each get a fifth of the key area less 8dp padding; for 280px that is
        // 54px each, and the weighted grid gets the rest.
        int utility = Math.max(1, (height - ui.dp(8)) / 5);
        keys.addView(keyRow(functions
                        ? new String[]{"⇧", "←", "↓", "↑", "→",
                        "PgUp", "PgDn", "⌫"}
                        : new String[]{"⇧", "z", "x", "c", "v",
                        "b", "n", "m", "⌫"}
                ), new LayoutParams(LayoutParams.MATCH_PARENT, utility));
        // Windows hosts get an extra Start key that sends Win on its own.
        keys.addView(keyRow(hostPlatform.equals("windows")
                        ? new String[]{"Ctrl", "Start", "Win", "Alt", "空格", "Enter"}
                        : new String[]{"Ctrl", "Win", "Alt", "空格", "Enter"}),
                new LayoutParams(LayoutParams.MATCH_PARENT, utility));
    }

    /**
     * Builds one row of keys in order; layoutWidth must already hold the new width, because
     * fixed-size keys derive their width from it.
     */
    private LinearLayout keyRow(String[] line) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);

        for (String item : line) {
            // Labels start empty; updateKeyFace sets text and selection and is rerun whenever
            // modifiers change, via keyViews.
            TextView view = button("", () -> key(item));
            view.setPadding(0, 0, 0, 0);
            keyViews.put(item, view);
            updateKeyFace(item, view);
            view.setTextSize(item.length() > 1 ? 12 : 18);
            view.setSingleLine(true);
            // Multi-character keys, Shift and backspace get the darker neutral color; single
            // characters get the lighter one.
            int neutral = item.length() > 1 || item.equals("⇧")
                    || item.equals("⌫")
                    ? (dark() ? 0xFF30343b : 0xFFd0d5dc)
                    : dark() ? 0xFF3c4043 : 0xFFffffff;
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed},
                    ui.background(dark() ? 0xFF68717d : 0xFFbdc9d8, 7));

            // Only modifier keys get a selected state, shown while the modifier is latched.
            if (modifier(item) != 0) {
                background.addState(new int[]{android.R.attr.state_selected},
                        ui.background(dark() ? 0xFF596d8c : 0xFFa8c7fa, 7));
            }

            background.addState(new int[0], ui.background(neutral, 7));
            view.setBackground(background);

            if (item.equals("⇧")) {
                view.setContentDescription("Shift");
            } else if (item.equals("⌫")) {
                view.setContentDescription(L10n.tr("退格"));
            }

            // Backspace and Del resend while held; their touch listener takes every event, so
            // their click action does not run.
            if (item.equals("⌫") || item.equals("Del")) {
                repeatable(view, keyCode(item));
            }

            // Space is four times as wide as an ordinary key in the bottom row.
            float weight = item.equals("空格") ? 4f : 1f;
            // In the Shift-led row the middle keys share weight 6; for example the letter row's
            // seven middle keys get 6/7 each.
            if (line[0].equals("⇧")) {
                weight = item.equals("⇧") || item.equals("⌫")
                        ? 1f : 6f / (line.length - 2);
            }

            // Shift and backspace keep a fixed width in the utility row.
            boolean fixedSize = line[0].equals("⇧")
                    && (item.equals("⇧") || item.equals("⌫"));
            // Fixed keys take one eighth of the width less 5dp, which the 2.5dp side margins add
            // back; for example 806px less 6 gives 100, less 5 is 95.
            int width = Math.max(1, (layoutWidth - ui.dp(6)) / 8 - ui.dp(5));
            LayoutParams params = new LayoutParams(
                    fixedSize ? width : 0, LayoutParams.MATCH_PARENT,
                    fixedSize ? 0 : weight);
            params.setMargins(ui.dp(2.5F), ui.dp(3),
                    ui.dp(2.5F), ui.dp(3));
            row.addView(view, params);
        }

        return row;
    }
    private void updateKeyFace(String item, TextView view) {
        // With Shift latched, single-character keys show their shifted form, for example 1 as !
        // and q as Q.
        String label = modifiers.contains(16) && item.length() == 1
                ? shifted(item) : item;

        if (item.equals("Start")) {
            label = "Win";
        } else if (item.equals("Win")) {
            // The Win and Alt labels come from RemoteShortcuts for the host platform; on Windows,
            // Win reads Win+ because Start already sends it alone.
            label = hostPlatform.equals("windows")
                    ? "Win+"
                    : RemoteShortcuts.modifierName(91, hostPlatform);
        } else if (item.equals("Alt")) {
            label = RemoteShortcuts.modifierName(18, hostPlatform);
        }

        view.setText(L10n.tr(label));
        view.setSelected(modifiers.contains(modifier(item)));
    }

    /**
     * Clears latched modifiers and refreshes every key face; does nothing when none are latched.
     */
    private void clearKeyModifiers() {
        if (modifiers.isEmpty()) {
            return;
        }

        modifiers.clear();
        keyViews.forEach(this::updateKeyFace);
    }

    // Windows virtual-key codes of the modifier keys.
    private static int modifier(String item) {
        switch (item) {
            case "Ctrl":
                return 17;
            case "⇧":
                return 16;
            case "Win":
                return 91;
            case "Alt":
                return 18;
            default:
                return 0;
        }
    }

    private static String shifted(String value) {
        String base = "1234567890`-=[]\\;',./";
        String upper = "!@#$%^&*()~_+{}|:\"<>?";
        // Characters in the base string map to the same position in upper; anything else is
        // upper-cased with Locale.ROOT, independent of the device locale.
        int index = base.indexOf(value);
        return index >= 0 ? upper.substring(index, index + 1)
                : value.toUpperCase(Locale.ROOT);
    }

    private void key(String item) {
        // Start sends code 91 alone and drops any latched modifiers.
        if (item.equals("Start")) {
            clearKeyModifiers();
            actions.key(91);
            return;
        }

        int modifier = modifier(item);
        if (modifier != 0) {
            // Modifier keys toggle: adding an already-present code fails, so it is removed
            // instead.
            if (!modifiers.add(modifier)) {
                modifiers.remove(modifier);
            }
            keyViews.forEach(this::updateKeyFace);
            return;
        }

        int key = keyCode(item);
        boolean shifted = modifiers.contains(16);
        // A printable single character with no modifier, or only Shift, goes as text when layout
        // text is enabled; anything else goes as a chord with the latched modifiers.
        if (item.length() == 1 && KeyMap.ascii(item.charAt(0)) != 0
                && (modifiers.isEmpty()
                || shifted && modifiers.size() == 1)
                && actions.layoutTextEnabled()) {
            actions.text(shifted ? shifted(item) : item);
        } else {
            actions.chord(key, modifiers.stream().mapToInt(Integer::intValue).toArray());
        }
        // Modifiers are one-shot and clear after any non-modifier key.
        clearKeyModifiers();
    }

    // Windows virtual-key codes.
    private static int keyCode(String item) {
        switch (item) {
            case "Enter":
                return 13;
            case "⌫":
                return 8;
            case "Del":
                return 46;
            case "Tab":
                return 9;
            case "空格":
                return 32;
            case "Esc":
                return 27;
            case "Caps":
                return 20;
            case "←":
                return 37;
            case "↑":
                return 38;
            case "→":
                return 39;
            case "↓":
                return 40;
            case "Home":
                return 36;
            case "End":
                return 35;
            case "PgUp":
                return 33;
            case "PgDn":
                return 34;
            case "Ins":
                return 45;
            default:
                if (item.startsWith("F")) {
                    // F keys map past 111, so F1 becomes 112 and F12 becomes 123.
                    return Integer.parseInt(item.substring(1)) + 111;
                }

                // Any other single character takes the low byte of KeyMap.ascii.
                return KeyMap.ascii(item.charAt(0)) & 0xFF;
        }
    }
    /**
     * Press-and-hold handler: one chord on down, then after 400ms a chord every 60ms until the
     * finger lifts, leaves the key, or the touch is cancelled.
     */
    private void repeatable(TextView view, int code) {
        view.setOnTouchListener((control, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    stopRepeat();
                    repeatView = view;
                    repeatPointer = event.getPointerId(0);
                    repeatCode = code;
                    // Modifiers are captured and cleared at press time, so every repeat sends the
                    // same chord.
                    repeatModifiers = modifiers.stream().mapToInt(Integer::intValue).toArray();
                    clearKeyModifiers();
                    view.setPressed(true);
                    feedback(view);
                    actions.chord(code, repeatModifiers);
                    view.postDelayed(repeatAction, REPEAT_DELAY_MS);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (repeatView != view) {
                        return true;
                    }

                    // The pointer that pressed the key is tracked; moving it outside the key
                    // bounds stops repeating.
                    int index = event.findPointerIndex(repeatPointer);
                    if (index < 0 || event.getX(index) < 0 || event.getX(index) >= view.getWidth()
                            || event.getY(index) < 0 || event.getY(index) >= view.getHeight()) {
                        stopRepeat();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting some other finger does not stop the repeat, only the tracking
                    // pointer, a full up or a cancel.
                    if ((event.getActionMasked() != MotionEvent.ACTION_POINTER_UP
                            || event.getPointerId(event.getActionIndex()) == repeatPointer)
                            && repeatView == view) {
                        stopRepeat();
                    }
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Reschedules itself on the pressed view until stopRepeat clears repeatView.
     */
    private void repeatKey() {
        if (repeatView == null) {
            return;
        }

        actions.chord(repeatCode, repeatModifiers);
        repeatView.postDelayed(repeatAction, REPEAT_INTERVAL_MS);
    }

    /**
     * Removes the pending repeat and unpresses the key; it is safe to call when nothing repeats.
     */
    private void stopRepeat() {
        if (repeatView == null) {
            return;
        }

        repeatView.removeCallbacks(repeatAction);
        repeatView.setPressed(false);
        repeatView = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Building the grid before super.onMeasure lets the new rows be measured in the same pass.
        renderKeysIfNeeded(MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new size with no learned IME height queues a measuring pass, rechecked on the next
        // frame so it does not start during a switch or another transition.
        if (opened && computer && (width != oldWidth || height != oldHeight)
                && heights.get(sizeKey(), 0) == 0) {
            post(() -> {
                if (opened && computer && !switching && !measuring
                        && transition == null && heights.get(sizeKey(), 0) == 0) {
                    changeIme(false, true, true);
                }
            });
        }
    }

    /**
     * Losing window focus may drop the up event, so repeat is stopped here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            stopRepeat();
        }
    }

    /**
     * Detaching closes the keyboard so no IME transition, repeat or editor session outlives the
     * view.
     */
    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
