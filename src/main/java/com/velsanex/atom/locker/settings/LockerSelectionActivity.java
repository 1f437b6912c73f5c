/*
 * Shows the installed lock-screen themes in a swipeable gallery and lets the user apply one,
 * authenticate a locked one, give it a cropped background picture, or delete it. onResume calls
 * loadItems when a reload is flagged, and loadItems runs LoadTask on a new thread. LoadTask loads
 * entries from ThemeRegistry, marks each one visible or locked from its stored certification, then
 * posts the list to LoadHandler. LoadHandler builds the adapter and restores the selection on the
 * UI thread. The fields items, selectedPosition, lockerPkg/lockerCls and the reload flags pass
 * state between these steps, onItemSelected and the click handlers, while CertificateReceiver
 * unlocks entries when an authentication broadcast arrives.
 */
package com.velsanex.atom.locker.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsanex.atom.locker.ProviderSettingAccessor;
import com.velsanex.atom.locker.R;
import com.velsanex.atom.locker.util.Logger;
import com.velsanex.atom.locker.widget.CustomDialog;
import com.velsanex.atom.locker.widget.PagerIndicator;
import com.velsanex.atom.locker.widget.SelectOneDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own listener for the gallery, for the apply, back and delete buttons, and for
 * SelectOneDialog buttons, so every callback shares the activity's fields.
 */
public class LockerSelectionActivity extends Activity
	implements View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener {

	// JNI
	static {
		// jni
		System.loadLibrary("NativeDencoder");
	}
	/**
	 * LoadTask passes the stored certification string to decode and treats an entry as
	 * authenticated only when the result equals its package name. Both calls use the key from
	 * getKey.
	 */
	private native String encode(String pkgName, byte[] key);
	private native String decode(String pkgName, byte[] key);
	private native byte[] getKey();
	// JNI

	private class CertificateReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        Bundle extra = intent.getExtras();
	        String pkgName = extra.getString("package");
	        int result = extra.getInt("result");
	        Logger.logState("[CertificateReceiver]pkgName="+pkgName+" result="+result);

	        if (result > 0) {
				SharedPreferences certPrefs = getSharedPreferences(
						pkgName, MODE_WORLD_READABLE | MODE_WORLD_WRITEABLE);
				SharedPreferences.Editor editor = certPrefs.edit();
				editor.putString("certification", encode(pkgName, key));
				editor.commit();

				showDialog(DIALOG_AUTHENTICATE_SUCCESS);

				int pos = gallery.getSelectedItemPosition();
				ThemeEntry current = (ThemeEntry) items.get(pos);

				// Unlocks the entry that started authentication in memory, so it becomes usable
				// without a reload.
				pendingItem.visible = true;
				// The button is relabelled only if the gallery still shows that entry; otherwise
				// onItemSelected reads the new visible flag when the user swipes back to it.
				if(current == pendingItem) {
					TextView txt = (TextView) applyButton.findViewById(R.id.id_selection_main_apply_text);
					txt.setText(getResources().getString(R.string.apply));
					applyButton.setEnabled(true);
				}
			}
			else {
				showDialog(DIALOG_AUTHENTICATE_FAIL);
			}
		}
	}
	// Authentication UI
    private CertificateReceiver certReceiver;

	private class LoadHandler extends Handler {
		@Override
		public void handleMessage(final Message msg)  {
			switch (msg.what) { 
			case MSG_LOAD_COMPLETE:
				items = (ArrayList) msg.obj;
				// The adapter is made once and reads the items field directly, so later loads only
				// swap the list and set it again. The invitation check therefore runs on the first
				// completed load only.
				if (adapter == null) {
					adapter = new SelectionAdapter(LockerSelectionActivity.this);

					if(authRequired) {
						long authPrefDate = prefs.getLong("authDontshowDate", -1);
						long currTime = System.currentTimeMillis();

						// The invitation appears if no dismissal time was stored (default -1) or
						// more than one day (86,400,000 ms) has passed since. For example, stored
						// at T and now T+90,000,000, it is shown.
						if(authPrefDate < 0 || currTime - authPrefDate > 24 * 60 * 60 * 1000) {
							showDialog(DIALOG_AUTHENTICATE_INVITATION);
						}
					}
				}

		        gallery.setAdapter(adapter);
				indicator.reset(adapter.getCount());

				ThemeEntry newCurrent;
				// A theme passed in the "theme" extra takes priority over the locker stored in
				// preferences.
				if(theme != null) {
					newCurrent = repository.findThemeByPackage(theme);
				} else {
					newCurrent = repository.findTheme(lockerPkg, lockerCls);
				}

				int selPos = items.indexOf(newCurrent);
				// If the current theme is no longer installed, the stored locker falls back to
				// this package's "default1" and is saved, and position 0 is selected. selPos from
				// indexOf would otherwise be -1.
				if (newCurrent == null) {
					lockerPkg = getPackageName();
					lockerCls = "default1";
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("lockerPkg", lockerPkg);
					editor.putString("lockerCls", lockerCls);
					editor.commit();
					selPos = 0;
				}

		        // After a reload or a new intent, the user's last gallery position wins over the
		        // current theme, clamped into the list. For example, 7 with 5 items becomes 4, and
		        // -1 becomes 0.
		        if (needsReload || newIntentReceived) {
		        	selPos = selectedPosition;
		        	if(selPos >= items.size()) selPos = items.size() - 1;
		        	else if(selPos < 0) selPos = 0;
		        }

				gallery.setSelection(selPos);
				indicator.setSelectedPage(selPos);
		        
		        // Clearing the flags keeps onResume from starting another load until something
		        // sets them again.
		        if(needsReload) {
		        	needsReload = false;
		        }
		        if(newIntentReceived) {
		        	newIntentReceived = false;
		        }
				if(initialLoad) {
					initialLoad = false;
				}
		        
		        // Reveals the title and apply button and hides the progress overlay shown by
		        // loadItems.
		        titleContainer.setVisibility(View.VISIBLE);
		        applyButton.setVisibility(View.VISIBLE);
		        progressContainer.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Runs off the UI thread. Every exit before the post leaves the UI untouched, so a newer load
	 * or onDestroy can abandon it just by interrupting the thread.
	 */
	private class LoadTask implements Runnable {
		public void run() {
			// this load's own thread, which the next load interrupts
			Thread loadThread = Thread.currentThread();
			if(loadThread == null  || loadThread.isInterrupted()) return;

			// repository is null after onDestroy, so a task started just before that returns here.
			if(repository == null) return;
			
			// the list is handed to the UI thread when it is complete
			ArrayList loaded = repository.loadThemes(true, loadThread);

			// A null list from loadThemes ends the load without posting anything.
			if(loaded == null) return;


			// retrieve authentication state of each item
			final PackageManager pm = getPackageManager();
			// The interruption check runs once per entry, so a superseded load stops midway
			// instead of finishing its package lookups.
			for(ThemeEntry item : (ArrayList<ThemeEntry>) loaded) {
				if(loadThread == null || loadThread.isInterrupted())
					return;
			
				// Themed entries skip the check and keep whatever visible value loadThemes gave
				// them.
				if(item.themed) continue;
				
				String serviceName = item.getPackageName();
				// A package counts as needing authentication only if it exposes a service named
				// package name + ".AuthenticationService"; NameNotFoundException leaves info null.
				ComponentName comp = new ComponentName(serviceName,
						serviceName+".AuthenticationService");
				ServiceInfo info = null;

				try {
					// check if the target service exist
					info = pm.getServiceInfo(comp, 0);
				} catch (PackageManager.NameNotFoundException ex) {
					// pass
				}
				if (info != null) {

					// check whether authentication package has been authenticated
					SharedPreferences certPrefs = getSharedPreferences(
							item.getPackageName(), MODE_WORLD_READABLE | MODE_WORLD_WRITEABLE);

					// An uncertified package has no stored string, so "" is decoded and its result
					// is compared with the package name.
					String certPos = certPrefs.getString("certification","");
					String decoded = decode(certPos, key);

					item.visible = (decoded.equals(item.getPackageName()));
					// Once any entry fails, authRequired stays true for the rest of the activity's
					// life; it is never reset to false.
					if(!authRequired) {
						authRequired = (!item.visible);
					}
				} else {
					item.visible = true;
				}
			}

			// Posting only when not interrupted keeps a stale load from overwriting the list of
			// the load that replaced it.
			if (loadThread != null  && !loadThread.isInterrupted()) {
				loadHandler.obtainMessage(MSG_LOAD_COMPLETE, loaded).sendToTarget();
			}
		}
	}

	/**
	 * Reads the activity's items field on every call, so it always reflects the list most recently
	 * set by LoadHandler.
	 */
	class SelectionAdapter extends BaseAdapter {
		final LockerSelectionActivity activity = LockerSelectionActivity.this;
		private LayoutInflater inflater;
		
		public SelectionAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
	
	    public int getCount() {
	        return items.size();
	    }
	
	    public Object getItem(int position) {
	        return items.get(position);
	    }
	
	    public long getItemId(int position) {
	        return 0;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view;
	        // Recycled views are rebound fully below: every visibility and image is set again for
	        // the new position.
	        if(convertView == null) {
	            view = inflater.inflate(R.layout.selection_item, parent, false);
	        } else {
	        	view = convertView;
	        }

	        ThemeEntry entry = (ThemeEntry) items.get(position);

			// bg
			ImageView bgPreview = (ImageView)view.findViewById(R.id.id_selection_item_preview_bg);
			ImageView fgPreview = (ImageView)view.findViewById(R.id.id_selection_item_preview_fg);

			View changeBGView = view.findViewById(R.id.id_selection_change_bg);
			TextView bgGetText = (TextView)view.findViewById(R.id.id_selection_change_bg_text_get);
			TextView bgClearText = (TextView)view.findViewById(R.id.id_selection_change_bg_text_clear);

	        // Themed entries use their class name as cache key, others their package name.
	        // onActivityResult builds the key the same way when saving, so the two must stay in
	        // step.
	        String cacheKey = entry.themed?entry.getClassName():entry.getPackageName();
			boolean hasCache = imageCache.hasBackground(cacheKey);
	
			Drawable fgDrawable = entry.getPreviewFg(LockerSelectionActivity.this);
	        if (fgDrawable != null) {
	        	fgPreview.setImageDrawable(fgDrawable);
	            fgPreview.setVisibility(View.VISIBLE);
	        } else {
	        	fgPreview.setVisibility(View.GONE);
	        }

			// A saved custom background is loaded asynchronously from imageCache and the "clear"
			// label is shown; otherwise the theme's own preview and the "get" label are used.
			if(hasCache) {
				// load from imageCache
				new ImageLoadTask(bgPreview, imageCache).execute(cacheKey);
				bgGetText.setVisibility(View.INVISIBLE);
				bgClearText.setVisibility(View.VISIBLE);
			} else {
				Drawable bgDrawable = entry.getPreviewBg(LockerSelectionActivity.this);
				bgPreview.setImageDrawable(bgDrawable);
				bgGetText.setVisibility(View.VISIBLE);
				bgClearText.setVisibility(View.INVISIBLE);
			}

			// The change-background control is wired only when the entry declares a positive size,
			// because that size becomes the crop output in onActivityResult.
			if(entry.getBackgroundWidth() > 0 && entry.getBackgroundHeight() > 0) {
				changeBGView.setOnClickListener(
						new ChangeBackgroundClickListener(this, cacheKey, bgPreview, entry, bgGetText, bgClearText));
			}
	        
	        return view;
	    }
	}
	
	boolean needsReload = false;
	private boolean newIntentReceived = false;
	private boolean initialLoad = false;
	
    private Uri tempUri;
	
	private Gallery gallery;
	private SelectionAdapter adapter;
	private PagerIndicator indicator;
	private View titleContainer;
	private TextView titleText;
	private View applyButton;
	private View backButton;
	private View deleteButton;
	private View progressContainer;

	SharedPreferences prefs;
	private String lockerPkg;
	private String lockerCls;
	
	/**
	 * The thread of the latest load; loadItems and onDestroy interrupt it so its LoadTask stops
	 * and never posts.
	 */
	private Thread loadThread;
	ThemeRegistry repository;
	private LoadHandler loadHandler = new LoadHandler();

	private ArrayList items;
	/**
	 * -1 until the gallery reports a selection; LoadHandler clamps it before use.
	 */
	private int selectedPosition = -1;

	/**
	 * Set by LoadTask when some entry is locked, and read by LoadHandler to decide on the
	 * invitation dialog.
	 */
	private boolean authRequired = false;
	
	/**
	 * The position picked in a SelectOneDialog indexes actionList in onClick(DialogInterface,
	 * int).
	 */
	private ArrayList dialogActions = new ArrayList();
	private ArrayList actionList = new ArrayList();
	private ActionItem applyAction = new ApplyThemeAction(this), authAction = new ShowAuthDialogAction(this);
	private DeleteDialogAction deleteAction = new DeleteDialogAction();

	/**
	 * Fetched once in onCreate before any load starts, because LoadTask and CertificateReceiver
	 * both need it.
	 */
	private byte[] key;

	ProviderSettingAccessor imageCache;
	
	String theme = null; // passed in via the "theme" extra
	/**
	 * The entry under the gallery selection; the crop flow and the delete check both read it.
	 */
	ThemeEntry selectedItem;
	/**
	 * Set when apply is pressed on a locked entry, so CertificateReceiver knows which entry to
	 * unlock.
	 */
	private ThemeEntry pendingItem;

	/**
	 * The gallery view whose change-background control is shown. The crop result updates its
	 * preview, and onItemSelected hides the control on it when the selection moves.
	 */
	private View selectedView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logEvent("[SelectionActivity]onCreate");
		super.onCreate(savedInstanceState);

		imageCache = new ProviderSettingAccessor(this);

		setContentView(R.layout.selection_main);

		Bundle extras = getIntent().getExtras();
		if( extras != null) {
			theme = extras.getString("theme");
		}

		key = getKey();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		gallery = (Gallery) findViewById(R.id.id_selection_main_gallery);
		gallery.setOnItemSelectedListener(this);
		
		indicator = (PagerIndicator) findViewById(R.id.id_selection_main_indicator);
		
		applyButton = findViewById(R.id.id_selection_main_apply);
		applyButton.setOnClickListener(this);

		backButton = findViewById(R.id.id_selection_main_back);
		backButton.setOnClickListener(this);
		
		deleteButton = findViewById(R.id.selection_main_delete);
		deleteButton.setOnClickListener(this);
		
		titleContainer = findViewById(R.id.selection_main_lock_title_container);
		titleText = (TextView) findViewById(R.id.selection_main_lock_title);

		progressContainer = findViewById(R.id.id_selection_progress_container);
		progressContainer.setOnTouchListener(new ConsumeTouchListener(this));
		
		// instantiate repository
		repository = ThemeRegistry.getInstance(this);

		// authentication register
		certReceiver = new CertificateReceiver();
		// Registered for the whole activity lifetime and unregistered in onDestroy.
		IntentFilter deviceFilter = new IntentFilter(
				"com.velsanex.atom.locker.action.authenticate");
        registerReceiver(certReceiver, deviceFilter);
        
        // Makes the first onResume start a load.
        initialLoad = true;
	}

	protected void onNewIntent(Intent intent) {
    	Logger.logEvent("[SelectionActivity]onNewIntent");
		super.onNewIntent(intent);
		// Makes the next onResume reload and keep the gallery position the user had.
		newIntentReceived = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Loads only when flagged, so returning from the picker, the crop screen or a dialog does
		// not reload the list.
		if (needsReload || newIntentReceived || initialLoad) {
			loadItems();
		}
		
		// Discards the managed dialogs so the next showDialog builds them again through
		// onCreateDialog.
		removeDialog(DIALOG_AUTHENTICATE_INVITATION);
		removeDialog(DIALOG_AUTHENTICATE_QUESTION);
		removeDialog(DIALOG_AUTHENTICATE_SUCCESS);
		removeDialog(DIALOG_AUTHENTICATE_FAIL);
		removeDialog(DIALOG_DELETE_CONFIRM);
		removeDialog(DIALOG_DELETE_ALERT);
	}

	private void loadItems() {
		// The overlay stays visible until LoadHandler hides it after a successful load.
		progressContainer.setVisibility(View.VISIBLE);

    	lockerPkg = prefs.getString("lockerPkg", getPackageName());
    	lockerCls = prefs.getString("lockerCls", "default1");

		// Interrupting the old thread makes its LoadTask give up before posting, so only this new
		// load can update the gallery.
		if(loadThread != null) {
			loadThread.interrupt();
		}

		if(items != null && items.size() > 0) {
			items.clear();
		}

		// destroy previous theme registry 
		repository.reset(); 
		// The registry is reset and fetched again before the new LoadTask starts using it.
		repository = ThemeRegistry.getInstance(this);
		
		loadThread = new Thread(new LoadTask());
        loadThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(certReceiver);
		
		// Interrupting here and nulling repository stop any running LoadTask from posting to a
		// destroyed activity.
		if(loadThread != null) {
			loadThread.interrupt();
			loadThread = null;
		}
		
		if(items != null) {
			items.clear();
			items = null;
		}
		
		repository.reset();
		repository = null;
		
		adapter = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The background change runs as two results: request 0 carries a picked image and starts a
		// crop, and request 1 reads the cropped file. Both need selectedItem from the last gallery
		// selection.
		if (resultCode == RESULT_OK && selectedItem != null) {
			if (requestCode == 0) {
				Uri temp = intent.getData(); // returns Uri

				// Create an intent to cut image
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setData(temp);

				// set cropped image's width, height
				int width = selectedItem.getBackgroundWidth();
				int height = selectedItem.getBackgroundHeight();
				cropIntent.putExtra("outputX", width);
				cropIntent.putExtra("outputY", height);
				cropIntent.putExtra("aspectX", width);
				cropIntent.putExtra("aspectY", height);
				cropIntent.putExtra("scale", true);

				// save to temporary file
				String fname = "tmp_" + String.valueOf(System.currentTimeMillis());
				// The crop result goes to a time-stamped file on external storage; tempUri keeps
				// its path for request 1.
				tempUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fname));
				cropIntent.putExtra("output", tempUri);

				// run cropping intent
				startActivityForResult(cropIntent, 1);
			}

			if (requestCode == 1) {
				String path = tempUri.getPath();
				// get bitmap using file loaded
				Bitmap bitmap = BitmapFactory.decodeFile(path);

				// delete tempfile
				File tempFile = new File(path);
				// The file is deleted once decoded, because the bitmap is kept in imageCache from
				// then on.
				tempFile.delete();

				String cacheKey = selectedItem.themed?selectedItem.getClassName():selectedItem.getPackageName();

				// Uses the same key as getView, so the gallery shows this bitmap when the view is
				// rebound.
				imageCache.saveBackground(cacheKey, bitmap);

				// change preview image
				ImageView bgPreview = (ImageView)selectedView.findViewById(R.id.id_selection_item_preview_bg);
				bgPreview.setImageBitmap(bitmap);
				TextView bgGetText = (TextView)selectedView.findViewById(R.id.id_selection_change_bg_text_get);
				TextView bgClearText = (TextView)selectedView.findViewById(R.id.id_selection_change_bg_text_clear);
				bgGetText.setVisibility(View.INVISIBLE);
				bgClearText.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Sets the apply button in one of three states: "used" and disabled for the current locker,
	 * "apply" for a usable entry, or "authentication" for a locked one.
	 */
	public void onItemSelected(AdapterView parent, View v, int position, long id){
		ThemeEntry entry;

		selectedPosition = position;
		indicator.setSelectedPage(position);
		
		entry = (ThemeEntry) items.get(position);
		selectedItem = entry;

        if (entry.getPackageName().equals(lockerPkg) && entry.getClassName().equals(lockerCls)) {
			TextView txt = (TextView) applyButton.findViewById(R.id.id_selection_main_apply_text);
        	txt.setText(getResources().getString(R.string.used));
			applyButton.setEnabled(false);

			// change visible
			if(selectedView != v && selectedView != null) selectedView.findViewById(R.id.id_selection_change_bg).setVisibility(View.INVISIBLE);

			if(entry.getBackgroundWidth() > 0 && entry.getBackgroundHeight() > 0) {
				v.findViewById(R.id.id_selection_change_bg).setVisibility(View.VISIBLE);
				selectedView = v;
			} else {
				selectedView = null;
			}
		}

		else if(entry.visible) {
			TextView txt = (TextView) applyButton.findViewById(R.id.id_selection_main_apply_text);
			txt.setText(getResources().getString(R.string.apply));
			applyButton.setEnabled(true);

			if(selectedView != v && selectedView != null) selectedView.findViewById(R.id.id_selection_change_bg).setVisibility(View.INVISIBLE);

			if(entry.getBackgroundWidth() > 0 && entry.getBackgroundHeight() > 0) {
				v.findViewById(R.id.id_selection_change_bg).setVisibility(View.VISIBLE);
				selectedView = v;
			} else {
				selectedView = null;
			}
		}

		else if(!entry.visible) {
			TextView txt = (TextView) applyButton.findViewById(R.id.id_selection_main_apply_text);
			txt.setText(getResources().getString(R.string.authentication));

			applyButton.setEnabled(true);

			if(selectedView != v && selectedView != null) selectedView.findViewById(R.id.id_selection_change_bg).setVisibility(View.INVISIBLE);
		}

		// Delete is offered only for entries that are not themed.
		deleteButton.setVisibility(entry.themed?View.INVISIBLE:View.VISIBLE);
		
		titleText.setText(entry.getDisplayName());
	}

	public void onNothingSelected(AdapterView parent){
	
	}

	public void onClick(View v) {
		if (v == applyButton) {
			ThemeEntry selected = (ThemeEntry) this.gallery.getSelectedItem();

			if(selected == null) return;

			// A usable entry is applied. A locked one is remembered in pendingItem so the
			// authentication result can unlock it.
			if(selected.visible) {
				applyAction.perform();
			}

			if(!selected.visible) {
				pendingItem = selected;
				authAction.perform();
			}
		} else if (v == backButton) {
			finish();
		} else if(v == deleteButton) {
			String pkgName = prefs.getString("lockerPkg", getPackageName());
			String cls = prefs.getString("lockerCls", "default1");

			// Deleting the entry currently set as locker shows the alert dialog instead of the
			// plain confirmation.
			ThemeEntry entry = repository.findTheme(pkgName, cls);
			deleteAction.assigned = (selectedItem == entry);
			deleteAction.perform();
		}
	}
	
	/**
	 * Positive runs the action at the chosen position after dismissing; a position outside the
	 * range does nothing. Negative only dismisses.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if(dialog instanceof SelectOneDialog) {
			if (which == Dialog.BUTTON_POSITIVE) {
				int pos = ((SelectOneDialog)dialog).getSelectedPosition();
				dialog.dismiss();
				if(pos < 0 || pos >= dialogActions.size()) return;
				((ActionItem)actionList.get(pos)).perform();
			} else if (which == Dialog.BUTTON_NEGATIVE) {
				dialog.dismiss();
			}
		}
	}
	
	private static final int MSG_LOAD_COMPLETE = 1000;
	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_AUTHENTICATE_INVITATION = 4352;
	static final int DIALOG_AUTHENTICATE_QUESTION = 4353;
	static final int DIALOG_AUTHENTICATE_SUCCESS = 4354;
	static final int DIALOG_AUTHENTICATE_FAIL = 4355;
	static final int DIALOG_DELETE_CONFIRM = 4356;
	static final int DIALOG_DELETE_ALERT = 4357;

	/**
	 * Each id gets a CustomDialog with its own button and cancel listeners; any other id falls
	 * back to the platform default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		if(id == DIALOG_AUTHENTICATE_QUESTION) {
			result = new CustomDialog.Builder(this)
				.setMessage(R.string.dlg_auth_msg)
				.setTitle(R.string.dlg_auth_title)
				.setPositiveButton(R.string.ok, new AuthenticateConfirmListener(this))
				.setNegativeButton(R.string.cancel, new AuthenticateDismissListener(this))
				.setOnCancelListener(new AuthenticateCancelListener(this))
				.create();
		} else if(id == DIALOG_AUTHENTICATE_SUCCESS) {
			result = new CustomDialog.Builder(this)
				.setMessage(R.string.dlg_auth_success_msg)
				.setTitle(R.string.dlg_auth_success_title)
				.setPositiveButton(R.string.ok, new AuthSuccessDismissListener(this))
				.setOnCancelListener(new AuthSuccessCancelListener(this))
				.create();
		} else if(id == DIALOG_AUTHENTICATE_FAIL) {
			result = new CustomDialog.Builder(this)
				.setMessage(R.string.dlg_auth_fail_msg)
				.setTitle(R.string.dlg_auth_fail_title)
				.setPositiveButton(R.string.ok, new AuthFailDismissListener(this))
				.setOnCancelListener(new AuthFailCancelListener(this))
				.create();
		} else if(id == DIALOG_DELETE_CONFIRM) {
			result = new CustomDialog.Builder(this)
				.setMessage(R.string.dlg_delete_msg)
				.setTitle(R.string.dlg_delete_title)
				.setPositiveButton(R.string.ok, new UninstallConfirmListener(this))
				.setNegativeButton(R.string.cancel, new DeleteConfirmDismissListener(this))
				.setOnCancelListener(new DeleteConfirmCancelListener(this))
				.create();
		} else if(id == DIALOG_DELETE_ALERT) {
			result = new CustomDialog.Builder(this)
				.setMessage(R.string.dlg_delete_assigned_msg)
				.setTitle(R.string.dlg_delete_title)
				.setPositiveButton(R.string.ok, new UninstallPackageListener(this))
				.setNegativeButton(R.string.cancel, new DeleteAlertDismissListener(this))
				.setOnCancelListener(new DeleteAlertCancelListener(this))
				.create();
		} else {
			result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Common shape of the apply, authenticate and delete actions started from buttons or dialog
	 * choices.
	 */
	interface ActionItem {
		void perform();
	}

	private class DeleteDialogAction implements ActionItem {
		/**
		 * Set by onClick just before perform, to choose between the alert and the confirmation
		 * dialog.
		 */
		public boolean assigned = false;
		public void perform() {
			showDialog(assigned?DIALOG_DELETE_ALERT:DIALOG_DELETE_CONFIRM);
		}
	}

}
