package com.pelrilia.meggyzmp3offlinefullalbum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CheckBoxPreference} whose title may wrap onto multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * These constructors pass through so the preference can be inflated from XML with any style.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Switches off the single line mode of the title.
     * @param view the holder of the preference views
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        // Binding first ensures the title view holds its text before its line mode changes.
        super.onBindViewHolder(view);
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        // A layout without android.R.id.title is left as it is.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
