/*
 * Signs in a new user and fetches the provinces straight from the API. It then has ProvinceManager
 * sync and waits until the manager's names match. Finally it opens the picker, checks that every
 * name is shown, taps the last one and checks what the picker returns.
 */
package com.milera.hellorf.module.provincepicker;

import android.app.Activity;
import android.view.View;

import com.milera.hellorf.R;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.ProvinceManager;
import com.milera.hellorf.data.api.entity.Province;
import com.milera.hellorf.module.session.ProfileUsers;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProvincePickerTest {

    @Test
    public void listsTheSyncedProvincesAndReturnsTheChosenOne() throws Exception {
        int uid = ProfileUsers.signup(ProfileUsers.newPhone());
        ProfileUsers.signIn(uid);
        // The reference list comes from the server itself, so the picker is compared with what
        // sync should store.
        final List<String> served = names(ApiServiceManager.getInstance().getHellorfApiService().getProvinces(uid).toBlocking().single().data);
        ProvinceManager.getInstance().sync();
        // sync finishes in the background, so the names are polled for up to 10 seconds.
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return served.equals(names(ProvinceManager.getInstance().getProvinces()));
            }
        }, 10000);

        Activity picker = UiTest.start(ProvincePickerActivity.startIntent(RuntimeEnvironment.getApplication()));
        UiTest.waitShowing(picker, served.toArray(new String[0]));
        // The last entry is chosen. Its row is the name view's parent, which also holds the arrow.
        Province chosen = ProvinceManager.getInstance().getProvinces().get(served.size() - 1);
        View row = (View) UiTest.withText(picker, chosen.name).getParent();
        // Picker rows hide their more-arrow.
        assertEquals(View.GONE, row.findViewById(R.id.item_more_arrow).getVisibility());
        row.performClick();

        // A tap finishes the picker at once with RESULT_OK and the province's id and name. The 0
        // passed to getIntExtra is returned only if the extra is missing.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(chosen.id, shadowOf(picker).getResultIntent().getIntExtra(ProvincePicker.EXTRA_OUT_PROVINCE_ID, 0));
        assertEquals(chosen.name, shadowOf(picker).getResultIntent().getStringExtra(ProvincePicker.EXTRA_OUT_PROVINCE_NAME));
    }

    /**
     * Compares by name alone and keeps the order, so a reordered list counts as different.
     */
    private static List<String> names(List<Province> provinces) {
        List<String> names = new ArrayList<>();
        for (Province province : provinces) {
            names.add(province.name);
        }
        return names;
    }
}
