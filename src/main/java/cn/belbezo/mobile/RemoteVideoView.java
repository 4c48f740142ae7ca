package cn.belbezo.mobile;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * The remote picture. The video renderer is not part of this app: a plain dark surface stands in
 * for it. In touch input, fingers that no game control takes become desktop touch contacts.
 */
final class RemoteVideoView extends View {
    private final NativeSession session;
    private final boolean touchInput;
    /** Run before each click or new contact: the host's caret moves, so the IME must forget. */
    private final Runnable beforeInput;
    /** Desktop contacts by pointer id, with the last point sent as fractions of the view. */
    private final SparseArray<PointF> contacts = new SparseArray<>();

    RemoteVideoView(Context context, NativeSession session, boolean touchInput,
            Runnable beforeInput) {
        super(context);
        this.session = session;
        this.touchInput = touchInput;
        this.beforeInput = beforeInput;
        setBackgroundColor(0xFF101418);
    }

    /** In mouse input a quick tap outside the controls clicks the desktop. */
    boolean acceptsGameTaps() {
        return !touchInput;
    }

    void sendGameTap(float x, float y) {
        beforeInput.run();
        session.click(x / getWidth(), y / getHeight());
    }

    /** Takes the event's fingers as desktop touches in touch input; true when it handled it. */
    boolean handleNativeTouch(MotionEvent event) {
        if (!touchInput) return false;
        int action = event.getActionMasked(), index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            beforeInput.run();
            contacts.put(pointer, new PointF());
            send(pointer, "down", event, index);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            boolean handled = false;
            // Fingers held by game controls share the event; only this view's own are sent.
            for (int each = 0; each < event.getPointerCount(); each++)
                if (contacts.get(event.getPointerId(each)) != null) {
                    send(event.getPointerId(each), "move", event, each);
                    handled = true;
                }
            return handled;
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && contacts.get(pointer) != null) {
            send(pointer, "up", event, index);
            contacts.remove(pointer);
            return true;
        }
        return false;
    }

    private void send(int pointer, String action, MotionEvent event, int index) {
        PointF point = contacts.get(pointer);
        point.set(event.getX(index) / getWidth(), event.getY(index) / getHeight());
        session.touch(pointer, action, point.x, point.y);
    }

    void cancelContacts() {
        for (int index = 0; index < contacts.size(); index++) {
            PointF point = contacts.valueAt(index);
            session.touch(contacts.keyAt(index), "cancel", point.x, point.y);
        }
        contacts.clear();
    }
}
