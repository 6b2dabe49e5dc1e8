/*
 * Checks SessionManager's three yes/no answers against the stored user, and that a manager built
 * through reflection reads back the session an earlier instance saved. The public user helper
 * builds a User with only uid, perfect and is_pass set, and SessionJobsTest reuses it.
 */
package com.milera.hellorf.data;

import com.milera.hellorf.data.api.entity.User;
import com.milera.hellorf.testutil.UiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    public static User user(int uid, boolean perfect, int isPass) {
        User user = new User();
        user.uid = uid;
        user.perfect = perfect;
        user.is_pass = isPass;
        return user;
    }

    /**
     * Joins the three answers in a fixed order: valid, perfect, has pass.
     */
    private static String answers(SessionManager manager) {
        return manager.isSessionValid() + " " + manager.isSessionUserPerfect() + " " + manager.isSessionUserHasPass();
    }

    @Test
    public void answersFollowTheStoredUser() {
        SessionManager manager = SessionManager.getInstance();
        // Validity follows the uid: 0 is invalid and 7 is valid, while perfect and pass are
        // answered regardless. Has-pass is true only for is_pass 1, so both 0 and 2 give false. A
        // null user makes all three answers false.
        Object[][] cases = {
                {null, "false false false"},
                {user(0, true, 1), "false true true"},
                {user(7, false, 1), "true false true"},
                {user(7, true, 0), "true true false"},
                {user(7, true, 2), "true true false"},
                {user(7, true, 1), "true true true"},
        };
        for (Object[] c : cases) {
            manager.setSession((User) c[0]);
            assertEquals(c[1], answers(manager));
        }
    }

    @Test
    public void aRestartedManagerRestoresTheStoredSession() throws Exception {
        final Constructor<SessionManager> restart = SessionManager.class.getDeclaredConstructor();
        restart.setAccessible(true);
        User user = user(42, true, 1);
        user.account = "restored";
        SessionManager.getInstance().setSession(user);
        // The stored copy may not be written by the time setSession returns, so fresh managers are
        // polled for up to 5 seconds until one reads uid 42.
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return restart.newInstance().getSessionUserId() == 42;
            }
        }, 5000);
        SessionManager restarted = restart.newInstance();
        assertEquals("true true true", answers(restarted));
        assertEquals("restored", restarted.getSession().hellorfUser.account);

        // Clearing the session is checked the same way. Once the poll passes, a new manager has no
        // session at all.
        SessionManager.getInstance().setSession(null);
        UiTest.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !restart.newInstance().isSessionValid();
            }
        }, 5000);
        assertNull(restart.newInstance().getSession());
    }
}
