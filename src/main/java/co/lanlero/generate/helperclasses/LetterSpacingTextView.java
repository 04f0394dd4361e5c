/*
 * Spaces the letters of a TextView by putting a horizontally scaled no-break space between each
 * pair of characters. Both setText and setLetterSpacing store their input and rebuild the shown
 * text from the stored original, so they can be called in either order and the latest values of
 * both apply.
 */
package co.lanlero.generate.helperclasses;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that spaces its letters: setLetterSpacing(3.0f) puts a narrow space between each two
 * letters of the text, the wider the larger the value.
 */
public class LetterSpacingTextView extends TextView {
    // No initial values: TextView's constructor already calls setText.
    private float spacing;
    /**
     * The unspaced text as last given to setText; the spaced copy that is shown is always rebuilt
     * from this, never from getText.
     */
    private CharSequence originalText;

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLetterSpacing(float letterSpacing) {
        spacing = letterSpacing;
        applyLetterSpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        applyLetterSpacing();
    }

    private void applyLetterSpacing() {
        CharSequence text = originalText == null ? "" : originalText;
        SpannableStringBuilder spaced = new SpannableStringBuilder();
        for (int i = 0; i < text.length(); i++) {
            spaced.append(text.charAt(i));
            // No space goes after the last character, and none at all when spacing is zero or
            // negative, so the text then shows unchanged.
            if (spacing > 0 && i + 1 < text.length()) {
                spaced.append('\u00A0');
                // The space is scaled to (spacing + 1) / 10 of its normal width: 3.0f gives 0.4,
                // so each gap is 40% of a no-break space.
                spaced.setSpan(new ScaleXSpan((spacing + 1) / 10), spaced.length() - 1, spaced.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(spaced, BufferType.SPANNABLE);
    }
}
