/*
 * Checks which province list a newly built ProvinceManager starts with, based on the stored
 * "hellorf_provinces" setting. A class-level setup first clears any session and drains the
 * manager's action queue. Each case then writes the setting and builds a fresh manager through its
 * private constructor. The order matters: the drain runs before any case, so a background save
 * cannot rewrite the setting while a row is being checked.
 */
package com.milera.hellorf.data;

import com.milera.hellorf.data.api.entity.Province;
import com.okandroid.boot.data.StorageManager;
import com.okandroid.boot.thread.TaskQueue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProvinceManagerTest {

    /**
     * Signed out before the Application starts, its province sync fetches and stores nothing. A sync
     * an earlier test started is let finish, with the save it queues, so it cannot overwrite a case.
     */
    @BeforeClass
    public static void signOut() throws Exception {
        if (SessionManager.isInit()) {
            SessionManager.getInstance().setSession(null);
        }
        if (ProvinceManager.hasInit()) {
            Field queue = ProvinceManager.class.getDeclaredField("mActionQueue");
            queue.setAccessible(true);
            // Each marker task counts down only when the queue reaches it. The second round waits
            // out a save that the drained sync queued behind the first marker.
            for (int round = 0; round < 2; round++) {
                final CountDownLatch done = new CountDownLatch(1);
                ((TaskQueue) queue.get(ProvinceManager.getInstance())).enqueue(new Runnable() {
                    @Override
                    public void run() {
                        done.countDown();
                    }
                });
                // Fails the setup rather than hanging if the queue does not reach the marker
                // within 10 seconds.
                assertTrue(done.await(10, TimeUnit.SECONDS));
            }
        }
    }

    /**
     * Each row: the stored setting, then the number, first and last of the provinces a manager starts with.
     */
    @Test
    public void startsFromTheStoredListElseFromTheBuiltInOne() throws Exception {
        // A null setting and a bare JSON array both fall back to the built-in 34 entries, from 2
        // 北京 to 3270 澳门. Only an object with a "provinces" array is used as stored, which here
        // gives 2 entries.
        Object[][] cases = {
                {null, 34, "2 北京", "3270 澳门"},
                {"[{\"id\":2,\"name\":\"北京\"}]", 34, "2 北京", "3270 澳门"},
                {"{\"provinces\":[{\"id\":7,\"name\":\"甲\"},{\"id\":9,\"name\":\"乙\"}]}", 2, "7 甲", "9 乙"},
        };
        // Reflection gives each row its own manager, which reads the setting anew instead of
        // reusing the shared instance.
        Constructor<ProvinceManager> constructor = ProvinceManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        for (Object[] row : cases) {
            StorageManager.getInstance().setSetting("hellorf_provinces", (String) row[0]);
            List<Province> provinces = constructor.newInstance().getProvinces();
            // The label names the failing row in each assertion message; String.valueOf prints
            // "null" for the first row.
            String label = String.valueOf(row[0]);
            assertEquals(label, row[1], provinces.size());
            assertEquals(label, row[2], provinces.get(0).id + " " + provinces.get(0).name);
            assertEquals(label, row[3], provinces.get(provinces.size() - 1).id + " " + provinces.get(provinces.size() - 1).name);
        }
    }
}
