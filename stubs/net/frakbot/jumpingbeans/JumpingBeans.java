// Stand-in for the JumpingBeans library (not served by any registry here): appends three dots to a
// TextView's text while "jumping" and takes them off again; it does not animate them.
package net.frakbot.jumpingbeans;

import android.widget.TextView;

public class JumpingBeans {

    private static final String DOTS = "...";
    private final TextView textView;

    private JumpingBeans(TextView textView) {
        this.textView = textView;
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    /**
     * Takes the dots off again, whereas the library only stops the animation and leaves them.
     */
    public void stopJumping() {
        String text = textView.getText().toString();
        if (text.endsWith(DOTS)) {
            textView.setText(text.substring(0, text.length() - DOTS.length()));
        }
    }

    public static class Builder {
        private final TextView textView;

        Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder appendJumpingDots() {
            textView.append(DOTS);
            return this;
        }

        public JumpingBeans build() {
            return new JumpingBeans(textView);
        }
    }
}
