package cn.belbezo.mobile;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * UI text is written as Chinese literals. Other languages look the literal up as the string
 * resource named text_ plus the first 16 hex digits of its UTF-8 SHA-256.
 */
final class L10n {
    private static Context context;

    private L10n() {}

    /** Called once by the activity; before that every literal is shown as written. */
    static void init(Context app) {
        context = app.getApplicationContext();
    }

    static String tr(String text) {
        if (context == null || context.getResources().getConfiguration().getLocales().get(0)
                .getLanguage().equals("zh")) return text;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("text_");
            for (int index = 0; index < 8; index++)
                name.append(String.format("%02x", digest[index]));
            int id = context.getResources().getIdentifier(name.toString(), "string",
                    context.getPackageName());
            // A literal without a translation is shown as written.
            return id == 0 ? text : context.getString(id);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
