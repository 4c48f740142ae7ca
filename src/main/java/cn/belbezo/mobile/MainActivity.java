package cn.belbezo.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

/**
 * The start: one remote session with its video, game controls, keyboard and bar. Launch extras:
 * host ("name:port"), layout_text (default true), input ("mouse", the default, or "touch").
 */
public final class MainActivity extends Activity {
    private NativeSession session;
    private RemoteVideoView video;
    private GamePadView pad;
    private RemoteKeyboard keyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L10n.init(this);
        Intent intent = getIntent();
        session = new NativeSession(intent.getStringExtra("host"),
                intent.getBooleanExtra("layout_text", true),
                platform -> keyboard.setPlatform(platform));
        MobileUi ui = new MobileUi(this);
        video = new RemoteVideoView(this, session, "touch".equals(intent.getStringExtra("input")),
                () -> keyboard.resetContext());
        pad = new GamePadView(this, session, video);
        keyboard = new RemoteKeyboard(this, ui, session, this::place);
        FrameLayout root = new FrameLayout(this);
        root.addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams bar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        bar.setMargins(0, ui.dp(12), ui.dp(12), 0);
        root.addView(new SessionControls(this, ui, keyboard, pad), bar);
        root.addView(keyboard, new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
        setContentView(root);
        // Read at the decor view, before the frame's system-window fitting consumes the insets.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            // Before API 30 there is no IME inset to read; the keyboard keeps its defaults. The
            // IME's inset covers the navigation bar, which the content already ends above, so the
            // keyboard is given the IME's height alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int navigation = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                keyboard.updateInsets(insets.getInsets(WindowInsets.Type.ime()).bottom - navigation,
                        insets.isVisible(WindowInsets.Type.ime()), navigation);
            }
            return view.onApplyWindowInsets(insets);
        });
        place();
    }

    /** The keyboard sits above the IME; the video and the pad take the rest. */
    private void place() {
        LayoutParams params = (LayoutParams) keyboard.getLayoutParams();
        params.height = keyboard.preferredHeight();
        params.bottomMargin = keyboard.bottomInset();
        keyboard.setLayoutParams(params);
        int covered = keyboard.isOpen() ? params.height + params.bottomMargin : 0;
        ((LayoutParams) video.getLayoutParams()).bottomMargin = covered;
        ((LayoutParams) pad.getLayoutParams()).bottomMargin = covered;
        video.requestLayout();
        pad.requestLayout();
    }

    /** An open keyboard panel takes Back; only a closed one lets it end the session. */
    @Override
    public void onBackPressed() {
        if (!keyboard.close()) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        session.close();
        super.onDestroy();
    }
}
