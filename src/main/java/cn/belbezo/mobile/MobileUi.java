package cn.belbezo.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small view factory shared by the session's panels; sizes are given in dp. */
final class MobileUi {
    private final Context context;
    private final float density;

    MobileUi(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    int dp(float value) { return Math.round(value * density); }

    LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    TextView text(String text, int sp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text); view.setTextSize(sp);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return view;
    }

    /** A flat text button; callers may restyle it. */
    TextView action(String title, int color, Runnable action) {
        TextView view = text(title, 15, true);
        view.setTextColor(color); view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48)); view.setPadding(dp(12), 0, dp(12), 0);
        view.setClickable(true); view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    Drawable background(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Placeholder icon: no art is shipped, so it is one solid rounded shape in the given colour
     * with the last word of the icon's name in the inverted colour, readable on the shape.
     */
    View icon(String name, int color) {
        TextView view = text(name.substring(name.lastIndexOf('_') + 1), 7, true);
        view.setGravity(Gravity.CENTER); view.setSingleLine();
        view.setTextColor(Color.rgb(255 - Color.red(color), 255 - Color.green(color),
                255 - Color.blue(color)));
        view.setBackground(background(color, 6));
        return view;
    }
}
