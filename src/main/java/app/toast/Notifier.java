/*
 * Prefixes a mark chosen by type (any other type counts as error) and shows a toast.
 */
package app.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Status toasts; type 1 success, 2 warning, 3 error.
 */
public class Notifier {

    public static void show(Context context, String message, int duration, int type) {
        String mark;
        if (type == 1) mark = "✅ ";
        else if (type == 2) mark = "⚠️ ";
        else mark = "❌ ";
        // Only duration 1 gives a long toast.
        Toast.makeText(context, mark + message, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
