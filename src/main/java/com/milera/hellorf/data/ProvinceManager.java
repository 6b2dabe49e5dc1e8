/*
 * Keeps the app's province list in memory. At construction it loads the stored copy, or the
 * built-in JSON list if nothing usable is stored. sync() queues a request for the signed-in user's
 * provinces. A non-empty reply replaces the held list and queues a write back to storage on the
 * same task queue. getProvinces() hands out copies, so callers' changes never reach the held list.
 * The single instance is built on the first getInstance() call, which also sets the flag that
 * hasInit() reports.
 */
package com.milera.hellorf.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.okandroid.boot.data.StorageManager;
import com.okandroid.boot.thread.TaskQueue;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.Province;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ProvinceManager {

    /**
     * Set by the first getInstance() call and never cleared, so callers can tell whether the
     * instance and its storage read already exist.
     */
    private static boolean sInit;

    /**
     * Reading the holder field builds the instance on first use, so the first call pays for the
     * storage read and JSON parsing in the constructor. The flag is set only after that finishes.
     */
    public static ProvinceManager getInstance(){
        ProvinceManager manager = InstanceHolder.sInstance;
        sInit = true;
        return manager;
    }

    private static class InstanceHolder {
        private static final ProvinceManager sInstance = new ProvinceManager();
    }

    public static boolean hasInit(){
        return sInit;
    }

    /**
     * Both the sync task and the save tasks queued by notifyInfoChanged go through this queue.
     */
    private final TaskQueue mActionQueue = new TaskQueue(1);
    private final StorageManager mStorageManager = StorageManager.getInstance();

    /**
     * Shape of the stored JSON: an object with a provinces array, unlike the bare array in the
     * built-in list.
     */
    public static class Info {
        public ArrayList<Province> provinces;

        /**
         * Shallow copy: a new list holding the same Province objects. A null list stays null.
         */
        public Info copy() {
            Info info = new Info();
            if (provinces != null) {
                info.provinces = new ArrayList<>(provinces);
            }
            return info;
        }
    }

    private static final String KEY_HELLORF_PROVINCE = "hellorf_provinces";
    /**
     * Used only when nothing usable is stored. It is a bare array, so readBuildinInfo wraps it in
     * an Info.
     */
    private static final String BUILDIN_JSON = "[{\"id\":2,\"name\":\"北京\"},{\"id\":19,\"name\":\"天津\"},{\"id\":36,\"name\":\"河北\"},{\"id\":220,\"name\":\"山西\"},{\"id\":351,\"name\":\"内蒙古\"},{\"id\":465,\"name\":\"辽宁\"},{\"id\":580,\"name\":\"吉林\"},{\"id\":650,\"name\":\"黑龙江\"},{\"id\":792,\"name\":\"上海\"},{\"id\":811,\"name\":\"江苏\"},{\"id\":931,\"name\":\"浙江\"},{\"id\":1033,\"name\":\"安徽\"},{\"id\":1156,\"name\":\"福建\"},{\"id\":1251,\"name\":\"江西\"},{\"id\":1362,\"name\":\"山东\"},{\"id\":1520,\"name\":\"河南\"},{\"id\":1697,\"name\":\"湖北\"},{\"id\":1813,\"name\":\"湖南\"},{\"id\":1950,\"name\":\"广东\"},{\"id\":2095,\"name\":\"广西\"},{\"id\":2219,\"name\":\"海南\"},{\"id\":2245,\"name\":\"重庆\"},{\"id\":2287,\"name\":\"四川\"},{\"id\":2490,\"name\":\"贵州\"},{\"id\":2588,\"name\":\"云南\"},{\"id\":2734,\"name\":\"西藏\"},{\"id\":2815,\"name\":\"陕西\"},{\"id\":2933,\"name\":\"甘肃\"},{\"id\":3035,\"name\":\"青海\"},{\"id\":3087,\"name\":\"宁夏\"},{\"id\":3114,\"name\":\"新疆\"},{\"id\":3227,\"name\":\"台湾\"},{\"id\":3251,\"name\":\"香港\"},{\"id\":3270,\"name\":\"澳门\"}]";

    /**
     * Replaced whole by setProvinces rather than changed in place, so a reader holding the old
     * reference still sees a complete list.
     */
    private Info mInfo;

    /**
     * Stored data wins over the built-in list. If both fail, mInfo stays null and getProvinces
     * returns null.
     */
    private ProvinceManager() {
        mInfo = restoreInfo();
        if (mInfo == null) {
            mInfo = readBuildinInfo();
        }
    }

    /**
     * Returns null when nothing is stored or the text can't be parsed, which sends the constructor
     * to the built-in list.
     */
    private Info restoreInfo() {
        try {
            String infoStr = mStorageManager.getSetting(KEY_HELLORF_PROVINCE);
            if (TextUtils.isEmpty(infoStr)) {
                return null;
            }

            Type type = new TypeToken<Info>() {
            }.getType();
            Gson gson = new Gson();
            return gson.fromJson(infoStr, type);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private Info readBuildinInfo() {
        try {
            Type type = new TypeToken<ArrayList<Province>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<Province> provinceList = gson.fromJson(BUILDIN_JSON, type);

            Info info = new Info();
            info.provinces = provinceList;

            return info;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Enqueues only when the queue reports no waiting task, so repeated calls while one is pending
     * don't stack up extra requests.
     */
    public void sync() {
        if (mActionQueue.getWaitCount() <= 0) {
            mActionQueue.enqueue(new Runnable() {
                @Override
                public void run() {
                    syncInBackground();
                }
            });
        }
    }

    /**
     * Returns a fresh list each time, or null when no Info is held or it has no list.
     */
    public List<Province> getProvinces() {
        Info info = mInfo;
        if (info != null) {
            return info.copy().provinces;
        }
        return null;
    }

    /**
     * Copies the passed list so the caller's later changes can't alter the held data, then queues
     * a save.
     */
    private void setProvinces(List<Province> provinces) {
        Info info = new Info();
        info.provinces = new ArrayList<>(provinces);

        mInfo = info;
        notifyInfoChanged();
    }

    private void notifyInfoChanged() {
        mActionQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                saveInfo();
            }
        });
    }

    /**
     * Serializes a copy of the current Info. An absent or empty list is not written, so the stored
     * value keeps its last non-empty contents. Errors are printed and swallowed.
     */
    private void saveInfo() {
        try {
            Info info = mInfo;
            if (info != null) {
                info = info.copy();
                if(info.provinces != null && ! info.provinces.isEmpty()) {
                    Type type = new TypeToken<Info>() {
                    }.getType();
                    Gson gson = new Gson();
                    String infoStr = gson.toJson(info, type);
                    mStorageManager.setSetting(KEY_HELLORF_PROVINCE, infoStr);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a signed-in user (id 0 or below). Both schedulers are immediate, so the
     * request and its callbacks run inside this queued task.
     */
    private void syncInBackground() {
        int userId = SessionManager.getInstance().getSessionUserId();
        if (userId > 0) {
            ApiServiceManager apiServiceManager = ApiServiceManager.getInstance();
            apiServiceManager.getHellorfApiService().getProvinces(userId)
                    .observeOn(Schedulers.immediate())
                    .subscribeOn(Schedulers.immediate())
                    .subscribe(new Subscriber<ApiResponse<List<Province>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(ApiResponse<List<Province>> response) {
                            // If validation fails this throws before the list is touched, so the
                            // held provinces stay as they were.
                            response.validateOrThrow();
                            List<Province> provinces = response.data;
                            // An empty or missing list from the server is ignored, keeping the
                            // current one.
                            if(provinces != null && !provinces.isEmpty()) {
                                setProvinces(provinces);
                            }
                        }
                    });
        }
    }

}
