package com.wellario;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Robolectric's activity answers getCurrentFocus only with a view a test set: a device answers with its window's focused view. */
@Implements(Activity.class)
public class ShadowFocusActivity extends ShadowActivity {

    @Implementation
    @Override
    protected View getCurrentFocus() {
        return realActivity.getWindow().getCurrentFocus();
    }
}
