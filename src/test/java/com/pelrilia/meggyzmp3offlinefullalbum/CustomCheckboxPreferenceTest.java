/*
 * Binds a CustomCheckboxPreference through the support library's PreferenceGroupAdapter, as a
 * settings screen would. It checks that the long title may wrap, and that clicking the bound row
 * checks the preference and writes true under its key in the manager's shared preferences.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWrapsAndAClickStoresTheToggledValue() {
        // The theme overlay supplies the attributes that the preference row layouts are inflated
        // with.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceManager manager = new PreferenceManager(context);
        PreferenceScreen screen = manager.createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setKey("download_over_wifi_only");
        preference.setTitle("Download albums only over Wi-Fi, never over mobile data");
        // Adding the preference to a screen from this manager ties it to the manager's shared
        // preferences, where the click's value is read back.
        screen.addPreference(preference);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        list.setAdapter(adapter);

        // The holder is created and bound by hand for position 0, the only item, so its views can
        // be checked without a layout pass.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        assertFalse(((TextView) holder.findViewById(android.R.id.title)).isSingleLine());

        // Nothing is stored under the key yet, so the box starts unchecked and one click must
        // leave it checked and stored as true.
        holder.itemView.performClick();
        assertTrue(preference.isChecked());
        assertTrue(manager.getSharedPreferences().getBoolean("download_over_wifi_only", false));
    }
}
