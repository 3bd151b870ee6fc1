package com.sx.temobi.video.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.android.volley.RequestQueue;
import com.sx.temobi.video.MyApplication;
import com.sx.temobi.video.model.ContactPhone;
import com.sx.temobi.video.net.ContactSyncRequest;
import com.sx.temobi.video.utils.HashUtils;
import com.sx.temobi.video.utils.NetUtils;
import com.sx.temobi.video.utils.PinYinUtils;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * 读取手机联系人，交给onLoaded，然后通过"sns_sync"上传到服务器。
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class LoadContacts extends AsyncTask<Void, Void, List<ContactPhone>> {
	private final Context mContext;
	private List<ContactPhone> mContacts = new ArrayList<ContactPhone>();
	private RequestQueue mQueue = null;

	public LoadContacts(Context context) {
		super();
		mContext = context;
	}

	@Override
	protected List<ContactPhone> doInBackground(Void... params) {
		return loadContacts(mContext, this);
	}

	@Override
	protected void onPostExecute(List<ContactPhone> result) {
		super.onPostExecute(result);
		if (result != null) {
			mContacts = result;
		}
		onLoaded(mContacts);
		contactSync();
	}

	/**
	 * Uploads the loaded contacts. Also used to retry after onContactSyncError.
	 */
	public void contactSync() {
		if (mQueue == null) {
			mQueue = MyApplication.getRequestQueue(mContext);
			if (mQueue == null) {
				mQueue = NetUtils.createRequestQueue(mContext);
			}
		}
		ContactSyncRequest request = new ContactSyncRequest(mContext, mQueue,
				PrefUtils.getUserKey(mContext), mContacts) {
			@Override
			protected void onReady() {
				onContactSynced();
			}

			@Override
			protected void onError(String message) {
				onContactSyncError();
			}
		};
		// sync() is false when the params could not be built; no callback follows then.
		if (!request.sync()) {
			onContactSyncError();
		}
	}

	/**
	 * Reads every phone number from the contacts provider, one entry per distinct number, sorted
	 * by pinyin. Returns null when task is cancelled while reading.
	 */
	public static List<ContactPhone> loadContacts(Context context, AsyncTask<?, ?, ?> task) {
		List<ContactPhone> all_contact = new ArrayList<ContactPhone>();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_URI,
						Phone.CONTACT_ID, Phone.SORT_KEY_PRIMARY }, null, null, null);

		// phone numbers already added, to skip duplicates
		TreeSet<String> search_tab = new TreeSet<String>();
		// The sort order is null, so row order is whatever the provider gives. A phone number
		// shared by several contacts keeps only the first row seen.
		while (cursor.moveToNext() && !task.isCancelled()) {
			String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
			String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			String image_uri = cursor.getString(cursor.getColumnIndex(Photo.PHOTO_URI));
			String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

			if (!search_tab.contains(phone)) {
				search_tab.add(phone);
				ContactPhone c = new ContactPhone();
				// The contact id is combined with name and phone, so one contact with two
				// numbers gets two distinct ids.
				c.id = HashUtils.md5(id + name + phone);
				c.name = name;
				c.phone = phone;
				c.image_uri = image_uri;
				if (!StringUtils.isEmpty(name)) {
					c.name_pinyin = PinYinUtils.getPinYin(name);
					c.name_letter = PinYinUtils.getPinYinHeadChar(name);
				}
				all_contact.add(c);
			}
		}
		cursor.close();
		if (task.isCancelled()) {
			return null;
		}
		return ContactPhone.sort(all_contact);
	}

	/**
	 * 联系人读取完成，已在UI线程中。
	 */
	protected abstract void onLoaded(List<ContactPhone> result);

	protected abstract void onContactSynced();

	protected abstract void onContactSyncError();
}
