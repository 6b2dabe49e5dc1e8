/*
 * Holds the signed-in user session in memory and persists it as JSON under one storage setting.
 * The constructor restores it once from storage; setSession copies a User into a HellorfUser by a
 * Gson round trip, swaps it in and queues a write. Writes run through a TaskQueue built with a
 * limit of one, and each write reads the field when it runs, so it stores the newest session
 * rather than the one that queued it. The query helpers read the volatile field once, so each
 * answer comes from a single session snapshot.
 */
package com.milera.hellorf.data;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.okandroid.boot.data.StorageManager;
import com.okandroid.boot.thread.TaskQueue;
import com.milera.hellorf.data.api.entity.User;

public class SessionManager {

    private static boolean sInit;

    public static SessionManager getInstance() {
        SessionManager manager = InstanceHolder.sInstance;
        sInit = true;
        return manager;
    }

    private static class InstanceHolder {
        private static final SessionManager sInstance = new SessionManager();
    }

    public static boolean isInit() {
        return sInit;
    }

    public static class Session {
        public HellorfUser hellorfUser;

        public static class HellorfUser extends User {
            /**
             * Uses the display name when it is non-empty and otherwise returns the account field
             * as it is.
             */
            public String findUsername() {
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
                return account;
            }
        }
    }

    private static final String KEY_HELLORF_SESSION = "hellorf_session";

    private final TaskQueue mActionQueue = new TaskQueue(1);
    private final StorageManager mStorageManager = StorageManager.getInstance();

    /**
     * Volatile because the queued write task and callers on other threads read it without locking.
     */
    private volatile Session mSession;

    private SessionManager() {
        mSession = restoreSession();
    }

    private Session restoreSession() {
        try {
            String sessionStr = mStorageManager.getSetting(KEY_HELLORF_SESSION);
            // An empty or missing setting means signed out; notifySessionChanged stores an empty
            // string for a null session.
            if (TextUtils.isEmpty(sessionStr)) {
                return null;
            }
            return new Gson().fromJson(sessionStr, Session.class);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public Session getSession() {
        return mSession;
    }

    public void setSession(@Nullable User user) {
        Session session = null;
        if (user != null) {
            Gson gson = new Gson();
            session = new Session();
            // Serializing the User and parsing it back copies its fields into a new HellorfUser,
            // so the session does not share the caller's object.
            session.hellorfUser = gson.fromJson(gson.toJson(user), Session.HellorfUser.class);
        }
        mSession = session;
        notifySessionChanged();
    }

    public void notifySessionChanged() {
        mActionQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read at run time, so when several writes are queued each stores whatever
                    // session is current then.
                    Session session = mSession;
                    mStorageManager.setSetting(KEY_HELLORF_SESSION, session == null ? "" : new Gson().toJson(session));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Nullable
    private Session.HellorfUser getSessionUser() {
        // A single read of the volatile field, so the null check and the field access see the same
        // session.
        Session session = mSession;
        return session == null ? null : session.hellorfUser;
    }

    public int getSessionUserId() {
        Session.HellorfUser user = getSessionUser();
        // 0 stands for no user; isSessionValid relies on real ids being positive.
        return user == null ? 0 : user.uid;
    }

    public boolean isSessionValid() {
        return getSessionUserId() > 0;
    }

    public boolean isSessionUserPerfect() {
        Session.HellorfUser user = getSessionUser();
        return user != null && user.perfect;
    }

    public boolean isSessionUserHasPass() {
        Session.HellorfUser user = getSessionUser();
        return user != null && user.is_pass == 1;
    }
}
