package ixdafen.backgroundvideoplayer;

import android.content.Context;
import android.widget.TextView;

/**
 * The type of the activities' whereMI field, which nothing sets yet.
 */
public class Typewriter extends TextView {

    public Typewriter(Context context) {
        super(context);
    }
}
