/*
 * Keeps the state of a picture-group upload, from choosing images to uploading them in the
 * background. A singleton holds one current Editor, which the image picker and form code fill in.
 * Enqueuing an editor makes ImageUploadEngine build an ImageUploadInfo snapshot, put it at the
 * front of a shared in-memory list, save the list as JSON under one storage key and start the
 * first idle entry. Engine runs a Task that uploads each image that has no server path yet and
 * then the group info, changing the status of the shared info as it goes. Other callers change
 * that status through the engine's action queue. ImagePickerImpl limits selection by type, size
 * and count, and preselects images already in the current editor.
 */
package com.milera.hellorf.data;

import android.media.ExifInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.okandroid.boot.data.StorageManager;
import com.okandroid.boot.lang.Available;
import com.okandroid.boot.lang.Log;
import com.okandroid.boot.lang.NotAvailableException;
import com.okandroid.boot.thread.TaskQueue;
import com.okandroid.boot.thread.Threads;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.MD5Util;
import com.okandroid.boot.util.NetUtil;
import com.okandroid.imagepicker.ImageInfo;
import com.okandroid.imagepicker.ImageInfoFilter;
import com.okandroid.imagepicker.ImagePicker;
import com.okandroid.imagepicker.Images;
import com.milera.hellorf.data.api.HellorfApiServiceHelper;
import com.milera.hellorf.data.api.entity.ApiResponse;
import com.milera.hellorf.data.api.entity.ImageGroupInfoUploadResult;
import com.milera.hellorf.data.api.entity.ImageUploadResult;
import com.milera.hellorf.data.api.entity.SimpleCategory;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.util.ToastUtil;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ImageUploadManager {
	/**
	 * A count of images, not bytes. canSelectImage rejects a new selection once 50 are already
	 * selected, so at most 50 can be chosen.
	 */
	public static final int MAX_SELECTED_IMAGE_SIZE = 50;
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes. The check uses >, so a file of exactly this length is
	 * still accepted.
	 */
	public static final int MAX_FILE_SIZE = 50 * 1024 * 1024;

	/**
	 * Built with the device's default locale. getFormatTime uses it to show the editor's time as a
	 * date only.
	 */
	private static final SimpleDateFormat FORMAT_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Set by getInstance and never cleared. hasInit can report whether the singleton was requested
	 * without loading InstanceHolder itself.
	 */
	private static boolean sInit;

	/**
	 * InstanceHolder is loaded lazily on the first call, so the manager, and with it the engine's
	 * read of saved uploads, is created here.
	 */
	public static ImageUploadManager getInstance(){
		ImageUploadManager instance = InstanceHolder.sInstance;
		sInit = true;
		return instance;
	}

	public static boolean hasInit(){
		return sInit;
	}

	private static class InstanceHolder{
		private static final ImageUploadManager sInstance = new ImageUploadManager();
	}

	/**
	 * Built along with the manager, so its constructor's restore from storage runs once, during
	 * the first getInstance.
	 */
	private final ImageUploadEngine mImageUploadEngine = new ImageUploadEngine();

	private Editor mCurrentEditor;

	private ImageUploadManager(){
	}

	public ImageUploadEngine getImageUploadEngine() {
		return mImageUploadEngine;
	}

	/**
	 * Returns true as soon as the build is queued. The Builder reads the editor only when the
	 * queued action runs, so edits made before then are included in the upload.
	 */
	public boolean enqueueNewUpload(Editor editor) {
		if(editor == null){
			return false;
		}
		mImageUploadEngine.enqueueUpload(editor, null);
		return true;
	}

	/**
	 * Never returns null, because a missing editor is created on demand.
	 */
	public Editor getCurrentEditor(){
		if(mCurrentEditor == null){
			newEditor();
		}
		return mCurrentEditor;
	}

	/**
	 * Only drops the reference; the next getCurrentEditor or setSelectedUploadImages starts a
	 * fresh editor.
	 */
	public void clearCurrentEditor(){
		mCurrentEditor = null;
	}

	public Editor newEditor(){
		mCurrentEditor = new Editor();
		return mCurrentEditor;
	}

	public void setSelectedUploadImages(ArrayList<String> selectedImagePaths) {
		if(mCurrentEditor == null) {
			newEditor();
		}
		mCurrentEditor.setSelectedUploadImages(selectedImagePaths);
	}

	/**
	 * @return is delete happened
	 */
	public boolean removeEditorItem(Editor.Item item) {
		// With no editor there is nothing to remove. Otherwise removal matches the Item object,
		// because Item does not override equals.
		if(mCurrentEditor == null) {
			return false;
		} else {
			return mCurrentEditor.removeItem(item);
		}
	}

	/**
	 * Mutable form state for one picture group. Its fields are written directly by callers and
	 * checked by validateOrThrow before an upload is built.
	 */
	public static class Editor implements Validator {
		/**
		 * Static, so a single lock is shared by every Editor instance. It guards reading and
		 * replacing selectedItems.
		 */
		private static final Object LOCK_SELECTED_ITEMS = new Object();

		/**
		 * One chosen image, with a lazily computed file hash and EXIF location cached on the
		 * object.
		 */
		public static class Item{
			public String imagePath;
			public String imageDesc;
			public boolean calculateMd5;
			public String md5;
			public boolean exist;

			public boolean fetchGps;
			public double latitude;
			public double longitude;

			/**
			 * The flag is set whatever md5 returned, so the file is read at most once per Item.
			 */
			public synchronized void calculateMd5IfNeed() {
				Threads.mustNotUi();
				if(calculateMd5) {
					return;
				}
				md5 = MD5Util.md5FilePath(imagePath);
				calculateMd5 = true;
			}

			/**
			 * Call calculateMd5IfNeed first. If md5 is null, equalsIgnoreCase(null) is false, so
			 * exist ends up false. A null collection or null entries also count as no match.
			 */
			public synchronized void matchExistMd5(Collection<String> allMd5) {
				Threads.mustNotUi();
				boolean exist = false;
				if(allMd5 != null) {
					for(String curMd5Str : allMd5){
						if(curMd5Str != null) {
							if(curMd5Str.equalsIgnoreCase(md5)) {
								exist = true;
								break;
							}
						}
					}
				}
				this.exist = exist;
			}

			/**
			 * fetchGps is set before reading, so a failed EXIF read is not retried. Only strictly
			 * positive values count. For example, a latitude of -33.9 makes this return false even
			 * though EXIF had a location.
			 */
			public boolean hasGps(){
				if(!fetchGps) {
					fetchGps = true;
					try {
						ExifInterface exifInterface = new ExifInterface(imagePath);
						float[] argsLatLong = new float[2];
						// When the tags are missing, getLatLong returns false and the fields keep
						// their default 0, which hasGps treats as no location.
						boolean result = exifInterface.getLatLong(argsLatLong);
						if (result) {
							latitude = argsLatLong[0];
							longitude = argsLatLong[1];
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				return latitude > 0 && longitude > 0;
			}

			public double getLatitude() {
				return latitude;
			}

			public double getLongitude() {
				return longitude;
			}
		}

		/**
		 * Defaults to the moment the editor is created, so the time check in validateOrThrow
		 * passes unless a caller sets 0 or less.
		 */
		public long time = System.currentTimeMillis();
		public int cityId;
		public String cityName;
		public int pictureCategoryId;
		public String pictureCategoryName;
		/**
		 * Must be the same object as one of the selectedItems. The Builder finds the cover by
		 * identity, not by path.
		 */
		public Item coverItem;
		public String title;
		public String desc;
		/**
		 * Replaced as a whole by setSelectedUploadImages; only removeItem changes it in place.
		 */
		public ArrayList<Item> selectedItems;

		@Override
		public void validateOrThrow() {
			synchronized (LOCK_SELECTED_ITEMS) {
				if (selectedItems == null || selectedItems.isEmpty()) {
					throw new ValidatorException(this, "请至少选择一张图片");
				}
			}
			if(time <= 0) {
				throw new ValidatorException(this, "请设置拍摄时间");
			}
			if(cityId <= 0){
				throw new ValidatorException(this, "请设置拍摄地点");
			}
			if(pictureCategoryId <= 0){
				throw new ValidatorException(this, "请设置组图分类");
			}
			if(coverItem == null) {
				throw new ValidatorException(this, "请设置封面图");
			}
			if(TextUtils.isEmpty(title)){
				throw new ValidatorException(this, "请填写标题");
			}
			if(TextUtils.isEmpty(desc)){
				throw new ValidatorException(this, "请填写说明");
			}
		}

		public String getCover() {
			return coverItem != null ? coverItem.imagePath : null;
		}

		/**
		 * When the removed item was the cover, the cover is cleared too, so validateOrThrow will
		 * then ask for a new one.
		 */
		public boolean removeItem(Item item){
			synchronized (LOCK_SELECTED_ITEMS) {
				if (selectedItems != null && selectedItems.remove(item)) {
					if (coverItem == item) {
						coverItem = null;
					}
					return true;
				} else {
					return false;
				}
			}
		}

		public String getFormatTime() {
			// Returns null when time is 0 or negative, and a yyyy-MM-dd string otherwise.
			return time > 0 ? FORMAT_yyyy_MM_dd.format(new Date(time)) : null;
		}

		/**
		 * Returns 0 when the list was never set.
		 */
		public int getSelectedItemsSize(){
			synchronized (LOCK_SELECTED_ITEMS) {
				return selectedItems != null ? selectedItems.size() : 0;
			}
		}

		public void setAddr(int id, String name){
			cityId = id;
			cityName = name;
		}

		public void setPictureCategory(int id, String name){
			this.pictureCategoryId = id;
			this.pictureCategoryName = name;
		}

		/**
		 * Builds the new list in the order of the given paths. Existing Items with the same path
		 * are reused, so their description, hash and GPS cache survive. Paths no longer listed are
		 * dropped. A null argument gives an empty list. A path listed twice yields the same Item
		 * object twice. Entries must not be null, because the lookup calls equals on the path.
		 */
		public void setSelectedUploadImages(ArrayList<String> selectedImagePaths) {
			ArrayList<Item> newItems = new ArrayList<>();
			ArrayList<Item> currentItems = copyNonNullSelectedItems();
			if(selectedImagePaths != null) {
				for(String selectedImagePath : selectedImagePaths){
					Item imageItem = getItemWithImagePath(currentItems, selectedImagePath);
					if(imageItem == null){
						imageItem = new Item();
						imageItem.imagePath = selectedImagePath;
					}
					newItems.add(imageItem);
				}
			}
			// The list is built outside the lock and swapped in under it, so readers see either
			// the old list or the new one.
			synchronized (LOCK_SELECTED_ITEMS) {
				selectedItems = newItems;
			}
		}

		/**
		 * Linear scan that returns the first Item whose path equals imagePath, or null.
		 */
		private Item getItemWithImagePath(ArrayList<Item> pool, String imagePath) {
			for(Item item : pool) {
				if(imagePath.equals(item.imagePath)) {
					return item;
				}
			}
			return null;
		}

		/**
		 * Blocks on a network call through toBlocking, so call it off the main thread. It uses the
		 * first selected image with a positive location. Every failure, including a rejected
		 * response, is swallowed and leaves the city unchanged.
		 */
		public void findOrRequestDefaultCity(){
			try {
				if(cityId > 0){
					// 有城市
					return;
				}
				if(selectedItems == null || selectedItems.size() <= 0) {
					// 没图片
					return;
				}
				// Sentinels that fail the positive check below when no item has a location.
				double latitude = -1;
				double longitude = -1;
				for (Item item : selectedItems) {
					if(item.hasGps()){
						latitude = item.getLatitude();
						longitude = item.getLongitude();
						break;
					}
				}
				if(latitude <= 0 || longitude <= 0){
					// 定位失败
					return;
				}
				ApiResponse<SimpleCategory> response = ApiServiceManager.getInstance().getHellorfApiService()
						.getCityCategoryByGps(latitude, longitude)
						.toBlocking().first();
				response.validateOrThrow();
				// Checked again because a city may have been set while the blocking request was
				// running; a city chosen by the user is kept.
				if(cityId <= 0){
					setAddr(response.data.id, response.data.name);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns a new list even when selectedItems is null, so callers can iterate it without a
		 * null check.
		 */
		private synchronized ArrayList<Item> copyNonNullSelectedItems() {
			synchronized (LOCK_SELECTED_ITEMS) {
				ArrayList<Item> selectedItems = this.selectedItems;
				ArrayList<Item> copySelectedItems = new ArrayList<>();
				if (selectedItems != null) {
					copySelectedItems.addAll(selectedItems);
				}
				return copySelectedItems;
			}
		}

		/**
		 * Shallow copy. The list is new, but the Items are shared, so coverItem still matches its
		 * entry in the copied list by identity.
		 */
		public Editor copy(){
			Editor editor = new Editor();
			editor.cityId = this.cityId;
			editor.cityName = this.cityName;
			editor.pictureCategoryId = this.pictureCategoryId;
			editor.pictureCategoryName = this.pictureCategoryName;
			editor.time = this.time;
			editor.coverItem = this.coverItem;
			editor.title = this.title;
			editor.desc = this.desc;
			editor.selectedItems = this.copyNonNullSelectedItems();
			return editor;
		}
	}

	/**
	 * Saved record of one group upload. The local fields are engine bookkeeping; the rest come
	 * from the editor and are what gets uploaded.
	 */
	public static class ImageUploadInfo{
		// region local
		public static final int LOCAL_UPLOAD_STATUS_IDLE = 0; // 等待上传
		public static final int LOCAL_UPLOAD_STATUS_GOING = 1; // 正在上传
		public static final int LOCAL_UPLOAD_STATUS_PAUSE = 2; // 暂停上传
		public static final int LOCAL_UPLOAD_STATUS_ERROR = 3; // 上传异常
		public static final int LOCAL_UPLOAD_STATUS_COMPLETE = 4; // 上传完毕
		public static final int LOCAL_UPLOAD_STATUS_DELETE = 5; // 已删除
		/**
		 * Holds one of the LOCAL_UPLOAD_STATUS_* values, 0 to 5.
		 */
		public int localUploadStatus;
		public long localTimeCreate;
		public String localErrorMessage;
		public String localId;
		public int localSessionUserId;
		/**
		 * Id of the most recent Task created for this info. Task.isAvailable compares against it,
		 * so creating a newer Task makes any older one stop.
		 */
		public String localUploadTaskId;
		// endregion local

		// region req
		public ArrayList<Image> images;
		public int cityId;
		public String cityName;
		public long time;
		public int pictureCategoryId;
		public String pictureCategoryName;
		/**
		 * Stays -1 when the cover is not among the images.
		 */
		public int coverIndex = -1;
		public String title;
		public String desc;
		// endregion req

		public void changeUploadStatusTo(int uploadStatus) {
			// DELETE is final: once an info is deleted, every later change is ignored.
			if (localUploadStatus == LOCAL_UPLOAD_STATUS_DELETE) {
				return;
			}
			if (localUploadStatus == LOCAL_UPLOAD_STATUS_COMPLETE && uploadStatus == LOCAL_UPLOAD_STATUS_DELETE) {
				this.localUploadStatus = uploadStatus;
				return;
			}
			switch (uploadStatus) {
				case LOCAL_UPLOAD_STATUS_IDLE:
				case LOCAL_UPLOAD_STATUS_GOING:
				case LOCAL_UPLOAD_STATUS_PAUSE:
				case LOCAL_UPLOAD_STATUS_ERROR:
				case LOCAL_UPLOAD_STATUS_COMPLETE:
				case LOCAL_UPLOAD_STATUS_DELETE: {
					this.localUploadStatus = uploadStatus;
					return;
				}
				// An unknown value, for example 7, leaves the status unchanged and prints a stack
				// trace instead of throwing.
				default: {
					new IllegalArgumentException("unknown status : " + uploadStatus).printStackTrace();
				}
			}
		}

		/**
		 * The images list is new, but the Image objects inside it are shared with the original.
		 */
		public ImageUploadInfo copy() {
			ImageUploadInfo info = new ImageUploadInfo();
			info.images = this.images != null ? new ArrayList<>(this.images) : null;
			info.cityId = this.cityId;
			info.cityName = this.cityName;
			info.pictureCategoryId = this.pictureCategoryId;
			info.pictureCategoryName = this.pictureCategoryName;
			info.time = this.time;
			info.coverIndex = this.coverIndex;
			info.title = this.title;
			info.desc = this.desc;
			info.localSessionUserId = this.localSessionUserId;
			info.localId = this.localId;
			info.localUploadStatus = this.localUploadStatus;
			info.localTimeCreate = this.localTimeCreate;
			info.localUploadTaskId = this.localUploadTaskId;
			return info;
		}

		/**
		 * Assigns references, so both infos end up sharing one images list.
		 */
		public void fastApply(ImageUploadInfo imageUploadInfo) {
			this.images = imageUploadInfo.images;
			this.cityId = imageUploadInfo.cityId;
			this.cityName = imageUploadInfo.cityName;
			this.pictureCategoryId = imageUploadInfo.pictureCategoryId;
			this.pictureCategoryName = imageUploadInfo.pictureCategoryName;
			this.time = imageUploadInfo.time;
			this.coverIndex = imageUploadInfo.coverIndex;
			this.title = imageUploadInfo.title;
			this.desc = imageUploadInfo.desc;
			this.localSessionUserId = imageUploadInfo.localSessionUserId;
			this.localId = imageUploadInfo.localId;
			this.localUploadStatus = imageUploadInfo.localUploadStatus;
			this.localTimeCreate = imageUploadInfo.localTimeCreate;
			this.localUploadTaskId = imageUploadInfo.localUploadTaskId;
		}

		/**
		 * A non-empty serverPath means the image is already uploaded, and a retried Task skips it.
		 */
		public static class Image{
			public String path;
			public String desc;

			public String serverPath;
			public String serverFilename;
		}

		public static class Builder{
			private final Editor mEditor;
			public Builder(Editor editor){
				this.mEditor = editor;
			}

			/**
			 * The cover index is found by identity. For example, three items with the second as
			 * cover give coverIndex 1. With no selected items the images list is empty and
			 * coverIndex stays -1. The owner is the session user at build time, and the new record
			 * gets a random localId and the IDLE status.
			 */
			public ImageUploadInfo build(){
				ImageUploadInfo imageUploadInfo = new ImageUploadInfo();
				imageUploadInfo.images = new ArrayList<>();
				if(mEditor.selectedItems != null) {
					int coverIndex = -1;
					int size = mEditor.selectedItems.size();
					for (int i = 0; i < size; i++) {
						Editor.Item curItem = mEditor.selectedItems.get(i);
						Image image = new Image();
						image.path = curItem.imagePath;
						image.desc = curItem.imageDesc;
						imageUploadInfo.images.add(image);
						if (mEditor.coverItem == curItem) {
							coverIndex = i;
						}
					}
					imageUploadInfo.coverIndex = coverIndex;
				}
				imageUploadInfo.cityId = mEditor.cityId;
				imageUploadInfo.cityName = mEditor.cityName;
				imageUploadInfo.pictureCategoryId = mEditor.pictureCategoryId;
				imageUploadInfo.pictureCategoryName = mEditor.pictureCategoryName;
				imageUploadInfo.time = mEditor.time;
				imageUploadInfo.title = mEditor.title;
				imageUploadInfo.desc = mEditor.desc;

				imageUploadInfo.localSessionUserId = SessionManager.getInstance().getSessionUserId();
				imageUploadInfo.localId = UUID.randomUUID().toString();
				imageUploadInfo.localUploadStatus = LOCAL_UPLOAD_STATUS_IDLE;
				imageUploadInfo.localTimeCreate = System.currentTimeMillis();

				return imageUploadInfo;
			}
		}
	}

	/**
	 * Its constructor is private, so only the manager's field creates it.
	 */
	public static class ImageUploadEngine{
		public interface UploadCreateCallback{
			void onUploadCreate(ImageUploadInfo info);
		}

		public interface QueryCallback{
			void onQueryCallback(ImageUploadInfo info);
		}

		public interface QueryAllCallback{
			void onQueryCallback(ArrayList<ImageUploadInfo> infos);
		}

		private static final String KEY_IMAGE_UPLOAD_DATA = "hellorf_image_upload_engine_data";

		private final StorageManager mStorageManager = StorageManager.getInstance();
		/**
		 * Every public engine operation runs as a Runnable on this queue, so those operations are
		 * ordered one after another.
		 */
		private final TaskQueue mActionQueue = new TaskQueue(1);
		/**
		 * Shared with upload Tasks. Each method copies it under its monitor and then iterates the
		 * copy. Index 0 holds the newest entry.
		 */
		private final ArrayList<ImageUploadInfo> mImageUploadInfos = new ArrayList<>();
		private final Engine mEngine = new Engine();

		private ImageUploadEngine(){
			ArrayList<ImageUploadInfo> imageUploadInfos = restore();
			if(imageUploadInfos != null) {
				synchronized (mImageUploadInfos) {
					mImageUploadInfos.addAll(imageUploadInfos);
				}
			}
		}

		/**
		 * Starts at most one upload per call: the first IDLE entry in list order, which is the
		 * newest because new entries go to index 0. An entry that is queued but not yet running is
		 * still IDLE, so it can be started again; the newer Task then supersedes the older one
		 * through localUploadTaskId.
		 */
		private void tryEnqueueNextUpload(){
			synchronized (mImageUploadInfos){
				for(ImageUploadInfo item : mImageUploadInfos){
					if(item.localUploadStatus == ImageUploadInfo.LOCAL_UPLOAD_STATUS_IDLE){
						mEngine.start(item);
						break;
					}
				}
			}
		}

		/**
		 * Queued rather than run inline, so it runs after the current action. It saves and then
		 * looks for the next idle upload.
		 */
		public void notifyChanged(){
			enqueueAction(new Runnable() {
				@Override
				public void run() {
					save();
					tryEnqueueNextUpload();
				}
			});
		}

		/**
		 * Catches every Throwable so that a failing action does not reach the queue.
		 */
		public void enqueueAction(final Runnable action){
			mActionQueue.enqueue(new Runnable() {
				@Override
				public void run() {
					try {
						if (action != null) {
							action.run();
						}
					}catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * The callback runs on the action queue thread and receives a copy, or null when no entry
		 * has the same localId.
		 */
		public void changeUploadStatusTo(final ImageUploadInfo imageUploadInfo, final int uploadStatus, @Nullable final QueryCallback callback){
			mActionQueue.enqueue(new Runnable() {
				@Override
				public void run() {
					ImageUploadInfo infoCopied = changeUploadStatusTo(imageUploadInfo, uploadStatus);
					if(callback != null){
						callback.onQueryCallback(infoCopied);
					}
				}
			});
		}

		/**
		 * Changes the stored entry found by localId, not the argument. A running Task holds that
		 * same stored object, so setting PAUSE or DELETE here makes it return at its next status
		 * check.
		 */
		private ImageUploadInfo changeUploadStatusTo(ImageUploadInfo imageUploadInfo, int uploadStatus){
			if(imageUploadInfo == null){
				return null;
			}
			ArrayList<ImageUploadInfo> all;
			synchronized (mImageUploadInfos){
				all = new ArrayList<>(mImageUploadInfos);
			}
			for(ImageUploadInfo info: all) {
				if(info != null){
					if(info.localId.equals(imageUploadInfo.localId)) {
						info.changeUploadStatusTo(uploadStatus);
						notifyChanged();
						return info.copy();
					}
				}
			}
			return null;
		}

		/**
		 * A null editor produces a null callback and no entry. Otherwise the new info goes to the
		 * front of the list, and notifyChanged saves it and may start it.
		 */
		public void enqueueUpload(final Editor editor, @Nullable final UploadCreateCallback callback){
			enqueueAction(new Runnable() {
				@Override
				public void run() {
					if(editor == null){
						if(callback != null){
							callback.onUploadCreate(null);
						}
						return;
					}
					ImageUploadInfo info = new ImageUploadInfo.Builder(editor).build();
					synchronized (mImageUploadInfos){
						// first
						mImageUploadInfos.add(0, info);
					}
					if(callback != null){
						callback.onUploadCreate(info.copy());
					}
					notifyChanged();
				}
			});
		}

		public void queryAll(final QueryAllCallback callback){
			enqueueAction(new Runnable() {
				@Override
				public void run() {
					// The session user is read when the action runs, not when it is enqueued.
					ArrayList<ImageUploadInfo> infos = queryAll(SessionManager.getInstance().getSessionUserId());
					if(callback != null){
						callback.onQueryCallback(infos);
					}
				}
			});
		}

		/**
		 * Returns copies of the non-deleted entries owned by the given user, newest first. Callers
		 * can change the copies without touching the engine's state.
		 */
		private ArrayList<ImageUploadInfo> queryAll(int localSessionUserId){
			ArrayList<ImageUploadInfo> all;
			synchronized (mImageUploadInfos){
				all = new ArrayList<>(mImageUploadInfos);
			}
			ArrayList<ImageUploadInfo> result = new ArrayList<>();
			for(ImageUploadInfo info: all) {
				if (info != null) {
					if (info.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_DELETE){
						if(info.localSessionUserId == localSessionUserId) {
							result.add(info.copy());
						}
					}
				}
			}
			return result;
		}

		public void queryBy(final ImageUploadInfo info, final QueryCallback callback) {
			enqueueAction(new Runnable() {
				@Override
				public void run() {
					if(callback != null) {
						callback.onQueryCallback(queryBy(info));
					}
				}
			});
		}

		/**
		 * Matches by localId and returns a copy, or null when nothing matches or refInfo is null.
		 */
		private ImageUploadInfo queryBy(ImageUploadInfo refInfo) {
			if(refInfo == null){
				return null;
			}
			ArrayList<ImageUploadInfo> all;
			synchronized (mImageUploadInfos){
				all = new ArrayList<>(mImageUploadInfos);
			}
			for(ImageUploadInfo info: all) {
				if(info.localId.equals(refInfo.localId)) {
					return info.copy();
				}
			}
			return null;
		}

		/**
		 * Deleted entries are left out, so they disappear from storage on the next save. Any
		 * failure is swallowed, and the previously stored value stays.
		 */
		private void save(){
			try{
				ArrayList<ImageUploadInfo> all;
				synchronized (mImageUploadInfos){
					all = new ArrayList<>(mImageUploadInfos);
				}
				ArrayList<ImageUploadInfo> needSave = new ArrayList<>();
				for(ImageUploadInfo info: all){
					if(info != null) {
						if(info.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_DELETE) {
							needSave.add(info.copy());
						}
					}
				}
				Type type = new TypeToken<ArrayList<ImageUploadInfo>>(){}.getType();
				String data = new Gson().toJson(needSave, type);
				mStorageManager.setSetting(KEY_IMAGE_UPLOAD_DATA, data);
			}catch (Throwable e){
				e.printStackTrace();
			}
		}

		/**
		 * Returns null when nothing is stored or parsing fails. Deleted entries are dropped on
		 * load.
		 */
		private ArrayList<ImageUploadInfo> restore(){
			try{
				String data = mStorageManager.getSetting(KEY_IMAGE_UPLOAD_DATA);
				if(TextUtils.isEmpty(data)){
					return null;
				}
				Type type = new TypeToken<ArrayList<ImageUploadInfo>>(){}.getType();
				ArrayList<ImageUploadInfo> imageUploadInfos = new Gson().fromJson(data, type);
				if(imageUploadInfos != null){
					ArrayList<ImageUploadInfo> valid = new ArrayList<>();
					for(ImageUploadInfo info : imageUploadInfos){
						if(info != null){
							if(info.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_DELETE) {
								// 重启应用，正在上传立即改为等待上传
								if(info.localUploadStatus == ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
									info.localUploadStatus = ImageUploadInfo.LOCAL_UPLOAD_STATUS_IDLE;
								}
								valid.add(info);
							}
						}
					}
					return valid;
				}
			}catch (Throwable e){
				e.printStackTrace();
			}
			return null;
		}

		private class Engine{
			private final String TAG = "ImageUploadManager##Engine";
			/**
			 * Constructed with 1. start stops adding Tasks once more than three are waiting.
			 */
			private final TaskQueue mUploadQueue = new TaskQueue(1);

			/**
			 * Refuses a null info or one that is not IDLE. When more than three Tasks are waiting,
			 * the info is ignored but stays IDLE, so a later notifyChanged can pick it up again.
			 */
			public void start(@Nullable ImageUploadInfo info){
				if(info == null){
					new IllegalArgumentException("info is null, fail to start").printStackTrace();
					return;
				}
				if(info.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_IDLE){
					new IllegalArgumentException("info upload status is not idle, fail to start").printStackTrace();
					return;
				}
				if(mUploadQueue.getWaitCount() > 3){
					Log.d(TAG + " upload queue is busy, ignore new start info " + info.localId);
					return;
				}
				mUploadQueue.enqueue(new Task(info));
			}

			private class Task implements Runnable, Available {
				private final String TAG = "ImageUploadManager###Task";
				private final String mTaskId;
				private final ImageUploadInfo mInfo;

				/**
				 * Claims the info by writing its own id into it. This supersedes any Task created
				 * earlier for the same info.
				 */
				private Task(ImageUploadInfo info){
					mTaskId = UUID.randomUUID().toString();
					mInfo = info;
					mInfo.localUploadTaskId = mTaskId;
				}

				@Override
				public boolean isAvailable() {
					return mInfo != null && mTaskId.equals(mInfo.localUploadTaskId);
				}

				@Override
				public void run() {
					try {
						// The status is checked again here because the info may have been paused,
						// deleted or already run while this Task was waiting.
						if(mInfo.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_IDLE){
							Log.d(TAG + " info upload status not idle, skip to run " + mInfo.localId);
							return;
						}
						AvailableUtil.mustAvailable(this);
						mInfo.changeUploadStatusTo(ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING);
						// The status change can be refused, for example after DELETE, so the Task
						// only goes on if the info is really GOING.
						if(mInfo.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
							return;
						}
						if(mInfo.images != null) {
							for (final ImageUploadInfo.Image currentImage : mInfo.images) {
								if (mInfo.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
									return;
								}
								AvailableUtil.mustAvailable(this);

								if (currentImage == null) {
									throw new ValidatorException(currentImage, "上传图片为空");
								}

								// On a retry, images that already have a server path are skipped,
								// so only the rest are uploaded.
								if (!TextUtils.isEmpty(currentImage.serverPath)) {
									// 已上传
									continue;
								}

								if (TextUtils.isEmpty(currentImage.path)) {
									throw new ValidatorException(currentImage, "上传图片地址无效");
								}

								// A one-slot array lets the anonymous subscriber pass its error
								// back to the blocking loop, which rethrows it after the call.
								final Throwable[] error = new Throwable[1];
								// 上传图片
								HellorfApiServiceHelper.uploadImage(ApiServiceManager.getInstance().getHellorfApiService(), mInfo.localSessionUserId, currentImage.path)
										.observeOn(Schedulers.immediate())
										.subscribeOn(Schedulers.immediate())
										.toBlocking()
										.subscribe(new Subscriber<ApiResponse<ImageUploadResult>>() {
											@Override
											public void onCompleted() {

											}

											@Override
											public void onError(Throwable e) {
												// Errors that arrive after a pause or after the Task
												// was superseded are dropped; the checks after the
												// call then return instead of throwing.
												if (mInfo.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
													return;
												}
												if (!AvailableUtil.isAvailable(Task.this)) {
													return;
												}
												error[0] = e;
											}

											@Override
											public void onNext(ApiResponse<ImageUploadResult> response) {
												try {
													// The server path and file name are written into the
													// shared Image, so progress survives a later save.
													AvailableUtil.mustAvailable(Task.this);
													if (mInfo.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
														return;
													}
													response.validateOrThrow();
													currentImage.serverPath = response.data.path;
													currentImage.serverFilename = response.data.file_name;
												} catch (Throwable e) {
													e.printStackTrace();
													onError(e);
												}
											}
										});

								if (mInfo.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
									return;
								}
								AvailableUtil.mustAvailable(this);

								if (error[0] != null) {
									throw error[0];
								}
							}
						}

						if (mInfo.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
							return;
						}
						AvailableUtil.mustAvailable(this);

						// The group info is sent with mInfo, whose images now carry the server
						// paths filled in above.
						final Throwable[] error = new Throwable[1];
						// 图片信息同步
						HellorfApiServiceHelper.uploadImageGroupInfo(ApiServiceManager.getInstance().getHellorfApiService(), mInfo)
								.observeOn(Schedulers.immediate())
								.subscribeOn(Schedulers.immediate())
								.toBlocking()
								.subscribe(new Subscriber<ApiResponse<ImageGroupInfoUploadResult>>() {
									@Override
									public void onCompleted() {

									}

									@Override
									public void onError(Throwable e) {
										// Unlike the image upload, this subscriber records every
										// error; the status checks after the call decide whether
										// it is thrown.
										error[0] = e;
									}

									@Override
									public void onNext(ApiResponse<ImageGroupInfoUploadResult> response) {
										try {
											response.validateOrThrow();
										} catch (Throwable e) {
											e.printStackTrace();
											onError(e);
										}
									}
								});
						if (mInfo.localUploadStatus != ImageUploadInfo.LOCAL_UPLOAD_STATUS_GOING) {
							return;
						}
						AvailableUtil.mustAvailable(this);
						if (error[0] != null) {
							throw error[0];
						}

						Log.d(TAG + " upload success " + mInfo.localId);
						mInfo.changeUploadStatusTo(ImageUploadInfo.LOCAL_UPLOAD_STATUS_COMPLETE);
					}catch (Throwable e){
						// A superseded Task exits quietly, but the finally block still saves and
						// looks for the next upload.
						if(e instanceof NotAvailableException){
							return;
						}
						// ValidatorException messages are shown to the user as they are. Any other
						// error gets a message chosen by whether a network connection is active.
						if(e instanceof ValidatorException){
							mInfo.localErrorMessage = e.getLocalizedMessage();
						}else {
							if (NetUtil.hasActiveNetwork()) {
								mInfo.localErrorMessage = "服务器忙，请稍后再试";
							} else {
								mInfo.localErrorMessage = "网络不给力";
							}
						}
						e.printStackTrace();
						mInfo.changeUploadStatusTo(ImageUploadInfo.LOCAL_UPLOAD_STATUS_ERROR);
					}finally {
						// Always saves and tries the next idle upload. The toast appears only when
						// this Task is still the current one and the info ended in ERROR.
						notifyChanged();
						if (isAvailable()){
							if(mInfo.localUploadStatus == ImageUploadInfo.LOCAL_UPLOAD_STATUS_ERROR){
								ToastUtil.show(mInfo.localErrorMessage);
							}
						}
					}
				}
			}
		}
	}

	public static class ImagePickerImpl extends ImagePicker {

		public static class ImagesImpl extends Images{
			/**
			 * getCurrentEditor never returns null and creates an editor if needed. The copy always
			 * has a non-null list, so isEmpty is safe. Images are preselected in the editor's
			 * order, and paths not found among sourceImages are skipped.
			 */
			public ImagesImpl(List<ImageInfo> sourceImages) {
				super(sourceImages);

				// restore selected images from the current editor
				List<ImageInfo> selectedImagesForRevert = new ArrayList<>();
				Editor editor = ImageUploadManager.getInstance().getCurrentEditor();
				if(editor != null) {
					Editor editorCopy = editor.copy();
					if (!editorCopy.selectedItems.isEmpty()) {
						for (Editor.Item revertItem : editorCopy.selectedItems) {
							for (ImageInfo imageInfo : sourceImages) {
								if (!TextUtils.isEmpty(imageInfo.filePath)) {
									if (imageInfo.filePath.equals(revertItem.imagePath)) {
										selectedImagesForRevert.add(imageInfo);
										break;
									}
								}
							}
						}
						for (ImageInfo imageInfo : selectedImagesForRevert) {
							selectImage(imageInfo, true);
						}
					}
				}
			}
		}

		@Override
		public Images createImages(List<ImageInfo> sourceImages) {
			return new ImagesImpl(sourceImages);
		}

		@Override
		public boolean canSelectImage(@NonNull Images images, @NonNull ImageInfo imageInfo, boolean canSelect) {
			// canSelect false means a deselection, which is always allowed.
			if(!canSelect){
				return true;
			}
			String imageMimeType = imageInfo.mimeType;
			// Only JPEG and PNG, compared case-insensitively. A null mime type is rejected.
			if(!"image/jpeg".equalsIgnoreCase(imageMimeType) && !"image/png".equalsIgnoreCase(imageMimeType)){
				ToastUtil.show("暂不支持此图片格式");
				return false;
			}
			if(imageInfo.fileLength > MAX_FILE_SIZE){
				ToastUtil.show("图片大小不能超过 50M");
				return false;
			}
			// Counts the selection before this image is added, so the 51st image is refused.
			if(images.getSelectedImagesSize() >= MAX_SELECTED_IMAGE_SIZE){
				ToastUtil.show("最多选择 " + MAX_SELECTED_IMAGE_SIZE + " 张图片");
				return false;
			}
			return true;
		}

		@Override
		public ImageInfoFilter createImageInfoFilter() {
			return new ImageInfoFilter() {
				@Override
				public boolean accept(@Nullable ImageInfo imageInfo) {
					// Accepts every non-null image, leaving type and size checks to
					// canSelectImage.
					return imageInfo != null;
				}
			};
		}

		@Override
		public CharSequence getTitle() {
			return "上传图片";
		}
	}
}
