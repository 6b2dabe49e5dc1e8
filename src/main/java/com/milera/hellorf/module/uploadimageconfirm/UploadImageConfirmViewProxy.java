/*
 * Drives the upload confirmation screen: it shows the images selected in the shared
 * ImageUploadManager editor, lets the user repick or delete them, and on submit runs a background
 * pipeline before moving on to the edit step. Submit computes each selected item's MD5 and asks
 * the server through checkImage which images already exist. It then marks matching items, resolves
 * a default city into the shared editor, and reports success or failure to the view on the main
 * thread. Every public method returns early unless isPrepared() is true and a view is attached.
 */
package com.milera.hellorf.module.uploadimageconfirm;

import com.okandroid.boot.lang.Log;
import com.milera.hellorf.app.BaseViewProxy;
import com.milera.hellorf.data.ApiServiceManager;
import com.milera.hellorf.data.ImageUploadManager;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.data.api.HellorfApiService;
import com.milera.hellorf.data.api.HellorfApiServiceHelper;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.lang.ThrowableMessage;
import com.milera.hellorf.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UploadImageConfirmViewProxy extends BaseViewProxy<UploadImageConfirmView> {
    private static final String TAG = "UploadImageConfirmViewProxy";
    
    private SessionManager mSessionManager;
    private ImageUploadManager mImageUploadManager;
    private HellorfApiService mHellorfApiService;
    
    public UploadImageConfirmViewProxy(UploadImageConfirmView view) {
        super(view);
        // When SessionManager, ImageUploadManager and ApiServiceManager are all initialized, the
        // fields are set here and the pre-data step is marked done; otherwise the fields stay null
        // until onPreDataLoadBackground assigns them.
        if (!SessionManager.isInit() || !ImageUploadManager.hasInit() || !ApiServiceManager.isInit()) {
            return;
        }
        
        mSessionManager = SessionManager.getInstance();
        mImageUploadManager = ImageUploadManager.getInstance();
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
        setPreDataPrepared(true);
    }

    @Override
    protected void onPreDataLoadBackground() {
        mSessionManager = SessionManager.getInstance();
        mImageUploadManager = ImageUploadManager.getInstance();
        mHellorfApiService = ApiServiceManager.getInstance().getHellorfApiService();
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        if (!isPrepared()) {
            return;
        }
        
        UploadImageConfirmView view = getView();
        if (view == null) {
            return;
        }

        view.setImagesSelected(mImageUploadManager.getCurrentEditor().copy().selectedItems);
    }

    public void requestRepickImages() {
        if (!isPrepared()) {
            return;
        }

        UploadImageConfirmView view = getView();
        if (view == null) {
            return;
        }

        view.startRepickImages(ImageUploadManager.ImagePickerImpl.class.getName());
    }

    public void onRepickImagesResult(ArrayList<String> repickItems) {
        if (!isPrepared()) {
            return;
        }

        UploadImageConfirmView view = getView();
        if (view == null) {
            return;
        }

        // The manager's selection is replaced first and then read back, so the view shows what the
        // manager kept rather than the raw repick list.
        mImageUploadManager.setSelectedUploadImages(repickItems);
        view.setImagesSelected(mImageUploadManager.getCurrentEditor().copy().selectedItems);
    }

    public void tryDeleteItem(ImageUploadManager.Editor.Item item, int position) {
        if (!isPrepared()) {
            return;
        }

        UploadImageConfirmView view = getView();
        if (view == null) {
            return;
        }

        // A negative position is ignored before the manager is touched, so the manager and the
        // view list stay in step.
        if (position < 0) {
            return;
        }

        // The row leaves the view only when the manager reports the item removed; on failure the
        // view is left as it was.
        boolean removeResult = mImageUploadManager.removeEditorItem(item);
        if (removeResult) {
            view.removeImageItemAtPosition(position);
        } else {
            Log.e(TAG + " fail to remove editor item on image upload manager " + item);
        }
    }

    public void submit() {
        if (!isPrepared()) {
            return;
        }
        
        UploadImageConfirmView view = getView();
        if (view == null) {
            return;
        }

        // The pipeline works on this copy; only the city address is written back to
        // getCurrentEditor() directly.
        final ImageUploadManager.Editor editor = mImageUploadManager.getCurrentEditor().copy();
        // With no selected images a toast is shown and no request is made, so the loading view
        // never appears.
        if (editor.getSelectedItemsSize() <= 0) {
            ToastUtil.show("请至少选择一张上传的图片");
            return;
        }

        view.showLoadingView();
        
        // The seed value is only a trigger: the next map ignores it, and flatMap ignores the
        // string that map returns.
        Observable<String> observable = Observable.just("1");
        
        observable = observable.map(new Func1<String, String>() {
            @Override
            public String call(String s) {
                // Runs on the io scheduler chosen at the end, so every selected item is hashed off
                // the main thread before checkImage sends the items.
                for (ImageUploadManager.Editor.Item item : editor.selectedItems) {
                    item.calculateMd5IfNeed();
                }
                return "calculateMd5IfNeed";
            }
        });
        
        Observable<ApiResponse<List<String>>> responseObservable = observable.flatMap(new Func1<String, Observable<ApiResponse<List<String>>>>() {
            @Override
            public Observable<ApiResponse<List<String>>> call(String s) {
                return HellorfApiServiceHelper.checkImage(mHellorfApiService, mSessionManager.getSessionUserId(), editor.selectedItems);
            }
        });
        
        responseObservable = responseObservable.map(new Func1<ApiResponse<List<String>>, ApiResponse<List<String>>>() {
            @Override
            public ApiResponse<List<String>> call(ApiResponse<List<String>> listApiResponse) {
                // When result is false and data holds a list, each item is matched against it;
                // this runs before validateOrThrow, so items are marked even when the response
                // then fails and onError refreshes the view.
                if (listApiResponse != null && !listApiResponse.result) {
                    List<String> collection = listApiResponse.data;
                    if (collection != null) {
                        for (ImageUploadManager.Editor.Item item : editor.selectedItems) {
                            item.matchExistMd5(collection);
                        }
                    }
                }
                
                if (listApiResponse != null) {
                    // A thrown exception here skips the city step and goes straight to the
                    // subscriber's onError.
                    listApiResponse.validateOrThrow();
                }
                
                return listApiResponse;
            }
        });
        
        responseObservable = responseObservable.map(new Func1<ApiResponse<List<String>>, ApiResponse<List<String>>>() {
            @Override
            public ApiResponse<List<String>> call(ApiResponse<List<String>> listApiResponse) {
                // Reached only after a valid response; the city found on the copy is written to
                // getCurrentEditor(), so it outlives this copy.
                editor.findOrRequestDefaultCity();
                mImageUploadManager.getCurrentEditor().setAddr(editor.cityId, editor.cityName);
                return listApiResponse;
            }
        });
        
        Subscriber<ApiResponse<List<String>>> subscriber = new Subscriber<ApiResponse<List<String>>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Delivered on the main thread; hides loading, shows the error message and asks
                // the view to refresh the existence marks set earlier.
                UploadImageConfirmView view = getView();
                if (view == null) {
                    return;
                }
                
                view.hideLoadingView();
                ToastUtil.show(ThrowableMessage.getErrorMessage(e));
                view.notifyImagesContentCheckChanged();
            }

            @Override
            public void onNext(ApiResponse<List<String>> listApiResponse) {
                UploadImageConfirmView view = getView();
                if (view == null) {
                    return;
                }
                
                // Validates again, so directToEditGroupImageInfoView is only reached for a
                // response that passes validateOrThrow.
                listApiResponse.validateOrThrow();
                view.hideLoadingView();
                view.notifyImagesContentCheckChanged();
                view.directToEditGroupImageInfoView();
            }
        };
        
        // subscribeOn(io) runs the hashing, network and city steps in the background; observeOn
        // delivers the callbacks to the main thread, where the view can be touched.
        responseObservable = responseObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        
        replaceDefaultSubscription(responseObservable.subscribe(subscriber));
    }

}
