/*
 * Fills a grid of video spaces and leaves the real work to subclasses through five abstract hooks.
 * The grid is padded to at least four slots, and every slot past the real list becomes an
 * add-space button. One final cell launches an external app, or offers to download it when it is
 * missing. Tapping a space selects it; long-pressing records its Holder and offers rename, image
 * change or delete, and each of these reads the space again from that Holder when confirmed.
 * updateSpaceImage flags a space so its picture is reloaded once on the next bind.
 */
package com.sx.temobi.video.activity.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.temobi.video.R;
import com.sx.temobi.video.dialog.InputDialog;
import com.sx.temobi.video.model.Space;
import com.sx.temobi.video.utils.APKUtils;
import com.sx.temobi.video.utils.PicUtils;
import com.sx.temobi.video.utils.PrefUtils;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class SpaceAdapter extends BaseAdapter {
	private final static String TAG = SpaceAdapter.class.getSimpleName();
	private Context mContext = null;
	private LayoutInflater inflater = null;
	private Holder selectedHolder = null;
	// 下次显示时需要重新加载图片的分类Id
	private HashSet<String> updateSpaceAvatarSet = new HashSet<String>();
	
    View.OnClickListener onZHJTClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Checks by package name whether the other app is installed; the result decides
			// between launching it and offering a download.
			boolean is_installed = APKUtils.isAvailable(mContext, "com.thx.afamily"); 
			if(is_installed){
				String useremail = PrefUtils.getUserEmail(mContext);
				String userMobile = PrefUtils.getUserMobile(mContext);
				Bundle bundle = new Bundle();
				bundle.putString("comefrom","hnfx");
				// The identifier passed is the stored mobile number when the isMobile preference
				// is the string true, otherwise the stored email.
				bundle.putString("comefromphone","true".equals(PrefUtils.getString(mContext, "isMobile"))?userMobile:useremail);
				ComponentName comp = new ComponentName(
						"com.thx.afamily","com.thx.afamily.main.CoverActivity_");
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle); 
				// NEW_TASK is required when mContext is not an Activity, because starting an
				// activity from any other context type needs it.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.setComponent(comp);
				mIntent.setAction("android.intent.action.VIEW");
				mContext.startActivity(mIntent);
				
			}else{
				new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT).setMessage(R.string.zhjt_message).setTitle(R.string.zhjt_text)
				.setPositiveButton(R.string.zhjt_skip,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// Opens the download page with ACTION_VIEW, which leaves the choice of
						// handler to the platform.
						Uri uri = Uri.parse("http://203.0.113.1/aFamily/down!download1.action");
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						mContext.startActivity(intent);
					}
				}).show();
			}
		}
	};
	
	// 点击添加一个新分类 
	View.OnClickListener onAddSpaceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onCreateSpace();
		}
	};
	
	View.OnClickListener onSpaceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onSelectedSpace((Space) getItem(v));
		}
	};
	
    View.OnLongClickListener onSpaceLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// The Holder is kept rather than the position, so the menu and later dialogs read
			// holder.position at the moment they act.
			selectedHolder = getHolder(v);
			String[] selectItems = {"修改分类名称","修改分类图片", "删除分类"};
			final Space item = (Space) getItem(selectedHolder.position);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT)
												.setTitle("视频分类")
												.setItems(
														selectItems,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int which) {
																final Space p = (Space) getItem(selectedHolder.position);
																switch (which) {
																case 0:
																	renameSpace(p);
																	break;
																case 1:
																	onChangeSpaceAvatar(p);
																	break;
																case 2:
																	removeSpace(p);
																	break;
																case 3:
																	createShortCut(p);
																}
	
																Log.i(TAG,
																		"selectedItem: "
																				+ Integer
																						.toString(which));
															}
														});

			builder.show();
			return true;
		}
	};

	/**
	 * Held by reference and never copied or edited here; counts and items are read from it on
	 * every call, so notifyDataSetChanged after the owner edits it is enough.
	 */
	private final List<Space> spaceListData;

	/*
	 * @param data 数据集合，千万别对它操作，不要去改动它的组成，它是你的参考系。
	 */
	public SpaceAdapter(Context context, List<Space> data) {
		spaceListData = data;
		mContext = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Pads to at least four slots and adds one shortcut cell. With two spaces the count is 5:
		// positions 0 and 1 are spaces, 2 and 3 are add buttons and 4 is the shortcut. With five
		// spaces the count is 6 and no add button appears.
		return Math.max(spaceListData.size(),4) + 1;
	}
	
	@Override
	public int getViewTypeCount(){
		// Two view types make the grid recycle space cells and the shortcut cell separately, even
		// though both inflate the same layout.
		return 2;
	}
	
	@Override
	public int getItemViewType (int position){
		// Type 1 is only the last position, max(size, 4); every position before it, padding
		// included, is type 0.
		return position  < Math.max(spaceListData.size(),4)? 0:1;
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end of the real list, which marks both the add-space slots and the
		// shortcut cell.
		return position < spaceListData.size() ? spaceListData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	Holder getHolder(View v) {
		while (v != null) {
			if (v.getTag() instanceof Holder) {
				return (Holder) v.getTag();
			}
			v = (View) v.getParent();
		}
		return null;
	}

	// 无论是点击还是长按，都是依据position，那么，也可以跟getView一样
	// 直接将一个Holder作为参数内置到View中，也可以达到这个效果
	// 统一采用View --> findParent(holder) --> position --> Object item
	// 还有一种方案把p作为holder的一部分数据，左手换右手而已
	Object getItem(View v) {
		Holder h = getHolder(v);
		return h != null ? getItem(h.position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 if (getItemViewType(position) == 0) {
			convertView = getSpaceView(position,convertView);
		} else
			if (getItemViewType(position) == 1) {
			convertView = getShortAppView(position,convertView);
		}
		return convertView;

	}

	
	private View getShortAppView(int position, View convertView) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.space_gridview_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.position = position;
		holder.iv_space_icon.setOnClickListener(onZHJTClickListener);
		holder.iv_space_icon.setOnLongClickListener(null);
		holder.tv_space_name.setText(R.string.zhjt_text);
		holder.iv_space_icon.setImageResource(R.drawable.zhjt);
		return convertView;
	}

	private View getSpaceView(int position, View convertView) {
		final Space space = (Space) getItem(position);
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.space_gridview_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.position = position;
		
				// A recycled cell may have been either kind, so each branch resets both listeners,
				// the text colour and the image.
				if (space != null) { // 有分类的正常情况
				holder.iv_space_icon.setOnClickListener(onSpaceClickListener);
				holder.iv_space_icon.setOnLongClickListener(onSpaceLongClickListener);
				holder.tv_space_name.setTextColor(Color.WHITE);
				holder.tv_space_name.setText(space.getName());
				// The last argument forces a reload only for ids flagged by updateSpaceImage;
				// removing the id straight after makes that reload happen once.
				PicUtils.loadSpace(mContext,space.getId(),
						holder.iv_space_icon,updateSpaceAvatarSet.contains(space.getId()));
				updateSpaceAvatarSet.remove(space.getId());
			} else { // 添加分类按钮
				holder.iv_space_icon.setOnClickListener(onAddSpaceClickListener);
				holder.iv_space_icon.setOnLongClickListener(null);
				holder.tv_space_name.setTextColor(Color.parseColor("#c00000"));
				holder.tv_space_name.setText("添加分类");
				holder.iv_space_icon.setImageResource(R.drawable.default_plus);
			}

		return convertView;
	}
	
	private void createShortCut(Space p) {	
	}

	private void removeSpace(Space p) {
		// At least one space must remain, so deleting needs two or more. The confirm button reads
		// the space again from selectedHolder when pressed.
		if(spaceListData.size() > 1){
			new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(R.string.sms_delete)
			.setMessage("分类下的所有视频也将被删除，确定要继续吗？") 
			.setNegativeButton(R.string.upload_cacel, null)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					final Space p = (Space) getItem(selectedHolder.position);
					onRemoveSpace(p);
				}
			}).show();
		}else {
			new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT)
			.setTitle("提示")
			.setMessage("亲，必须保留一个分类")
			.show();
		}
	}

	private void renameSpace(Space p) {
		final InputDialog dlg = new InputDialog(mContext) {
			@Override
			protected void onPermission() {
				super.onPermission();
				// The space is read again at confirm time from selectedHolder; the p parameter is
				// only used to prefill the text.
				final Space p = (Space) getItem(selectedHolder.position);
				final String new_text = this.getText().toString();
				// Blank or whitespace-only input shows an error toast, and the rename hook is not
				// called.
				if (StringUtils.isBlank(new_text)) {
					Toast.makeText(
									mContext,
									R.string.error_space_nocontext,
									Toast.LENGTH_LONG).show();
				} else
					onRenameSpace(p, new_text);
			}
		};
		dlg.setTitle("设置分类名称").setHint("建议不超过六个汉字")
				.setText(p.getName()).show();
	}
	
	public void updateSpaceImage(String spaceId) {
		// The flag is used up by the next getSpaceView for that id, and notifyDataSetChanged
		// triggers that bind.
		updateSpaceAvatarSet.add(spaceId);
		notifyDataSetChanged();
	}
	

	class Holder {
		int position = 0;
		TextView tv_space_name = null;
		ImageView iv_space_icon = null;

		public Holder(View convertView) {
			tv_space_name = (TextView) convertView.findViewById(R.id.gridview_text);
			iv_space_icon = (ImageView) convertView.findViewById(R.id.gridview_img);
		}
	}

	/**
	 * Subclasses carry out the real create, select, rename, delete and image actions; this adapter
	 * only gathers input and confirmation before calling them.
	 */
	protected abstract void onChangeSpaceAvatar(Space item);

	protected abstract void onCreateSpace();

	protected abstract void onRemoveSpace(Space item);

	protected abstract void onRenameSpace(Space item, String text);

	protected abstract void onSelectedSpace(Space item);

}
