/*
 * Plain AppCompatEditText subclass whose three constructors pass their arguments straight to the
 * superclass, so it can be built in code or inflated from XML.
 */
package michael.code.dev.sshsslopenvpn.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field used by the account dialog.
 */
public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used when a default style attribute is supplied.
     */
    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
