/*
 * Shows the locker settings list. A fixed first section toggles the locker and opens theme
 * selection, and the sections after it come from the active theme through a SettingManager. The
 * active theme is read from the "lockerPkg" and "lockerCls" preferences, and refreshSettings
 * rebuilds every section whenever those keys change or a new intent arrives. Each row type has its
 * own view builder and click listener. Picker dialogs report back through onClick(DialogInterface,
 * int), which saves the choice through the item's manager. Changing "lockerOn" starts or stops the
 * locker service and its alarm.
 */
package com.velsanex.atom.locker.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsanex.atom.locker.LockerService;
import com.velsanex.atom.locker.ProviderSettingAccessor;
import com.velsanex.atom.locker.R;
import com.velsanex.atom.locker.util.Logger;
import com.velsanex.atom.locker.widget.AppAssignDialog;
import com.velsanex.atom.locker.widget.SectionAdapter;
import com.velsanex.atom.locker.widget.SelectOneDialog;
import com.prinedex.theme.liveback2d.setting.AppLinkItem;
import com.prinedex.theme.liveback2d.setting.AppLinkPart;
import com.prinedex.theme.liveback2d.setting.CheckItem;
import com.prinedex.theme.liveback2d.setting.ImageItem;
import com.prinedex.theme.liveback2d.setting.Item;
import com.prinedex.theme.liveback2d.setting.Part;
import com.prinedex.theme.liveback2d.setting.PositionItem;
import com.prinedex.theme.liveback2d.setting.Section;
import com.prinedex.theme.liveback2d.setting.SettingManager;
import com.prinedex.theme.liveback2d.setting.TextItem;
import com.prinedex.theme.liveback2d.setting.TextPart;

import java.util.ArrayList;

public class LockerSettingActivity extends Activity implements DialogInterface.OnClickListener, 
	SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener	{
	/**
	 * Context of the active theme's package, used to resolve its strings and drawables; it equals
	 * this activity for the built-in theme. It keeps its old value when the stored theme cannot be
	 * resolved.
	 */
	Context themeContext;
	
    /**
     * Replaced on each refresh; it is set to null when the theme's settings fail to load.
     */
    private SettingManager settingManager = null;
    
    private LayoutInflater inflater;
    
    private SectionAdapter sectionAdapter;

    /**
     * Default shared preferences; this activity is registered as their change listener from
     * onCreate until onDestroy.
     */
    SharedPreferences preferences;
	
    /**
     * Package of the active theme. This app's own package here marks the built-in theme.
     */
    private String lockerPackage;
	private String ownPackage;    
	
    /**
     * Null when the stored package and class could not be resolved; onSharedPreferenceChanged uses
     * it to stop an external theme's process.
     */
    private ThemeEntry currentLockerItem = null;

    private Button helpButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Logger.logState("[LockerSettingActivity.onCreate]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_main);
        
        ownPackage = getPackageName();
        
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// Registered before the first refresh, so if refreshSettings resets an unresolvable theme
    	// and that changes the stored keys, the listener runs a second refresh with the new
    	// values.
    	preferences.registerOnSharedPreferenceChangeListener(this);

    	// While no "lockerOn" value is stored, the locker counts as on, matching the true default
    	// read elsewhere, so the service and its alarm are started.
    	if (!preferences.contains("lockerOn")) {
    		startService(new Intent(this, LockerService.class));
    		LockerService.scheduleAlarm(this);
    	}
    	
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        helpButton = (Button)findViewById(R.id.id_setting_main_help);
        helpButton.setOnClickListener(this);
    	
        // Runs last because it needs ownPackage, preferences and inflater, which are set above.
        refreshSettings();
    }    
    
    @Override
    protected void onDestroy() {
    	Logger.logState("[LockerSettingActivity.onDestroy]");
    	// Undoes the registration from onCreate so that preference changes no longer call into a
    	// destroyed activity.
    	preferences.unregisterOnSharedPreferenceChangeListener(this);
    	super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
    	Logger.logState("[LockerSettingActivity.onNewIntent]");
    	super.onNewIntent(newIntent);
    	// A running instance brought forward with a new intent rebuilds its list from the current
    	// preferences.
    	refreshSettings();
    }
    
    /**
     * Builds a fresh SectionAdapter with the main section first, then adds one section per theme
     * section. The adapter is attached to the list only when the theme resolves. Otherwise the
     * built-in "default1" is written back and the list keeps its previous adapter.
     */
    private void refreshSettings() {
    	sectionAdapter = new SectionAdapter(this);
    	sectionAdapter.addSection(getResources().getString(R.string.setting_locksetting_header), new MainMenuAdapter());
    	
        ListView lvList = (ListView)findViewById(R.id.id_setting_main_list);
        
        // With nothing stored, the package falls back to this app's own package, which selects the
        // built-in theme.
        lockerPackage = preferences.getString("lockerPkg", ownPackage);
    	String clsName = preferences.getString("lockerCls", "default1");
		
		boolean isDefault = lockerPackage.equals(ownPackage);
		currentLockerItem = ThemeEntry.createEntry(this, lockerPackage, clsName, isDefault);
		
		Logger.logEvent("[LockerSettingActivity.loadThemeSetting]" + "isDefault=" + isDefault);
		Logger.logEvent("[LockerSettingActivity.loadThemeSetting]" + "mCurrentLockerItem=" + currentLockerItem);
	
		// The unresolvable theme is replaced in preferences by the built-in one. If this commit
		// changes a key, onSharedPreferenceChanged calls this method again.
		if(currentLockerItem == null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("lockerPkg", getPackageName());
			editor.putString("lockerCls", "default1");
			editor.commit();
		}
		else {
			themeContext = currentLockerItem.getPackageContext(this);
			Logger.logEvent("[LockerSettingActivity.loadThemeSetting]" + "mCurrentLockerName=" + lockerPackage + " clsName=" + clsName);
			Logger.logEvent("[LockerSettingActivity.loadThemeSetting]" + "mThemeContext=" + themeContext);
			Logger.logEvent("[LockerSettingActivity.loadThemeSetting]" + "Context=" + this);
			if (settingManager != null) 
				settingManager.clear();    	
			// An external theme package gets a manager keyed by its package name and always loads
			// "default". The built-in theme is keyed by, and loads, its stored class name.
			// Example: own package with "default1" loads "default1"; any other package loads
			// "default".
			if (themeContext != this) {
				String packageName = themeContext.getPackageName();
				settingManager = new SettingManager(themeContext, packageName, new ProviderSettingAccessor(this));
				clsName = "default";
			} else {
				settingManager = new SettingManager(themeContext, clsName, new ProviderSettingAccessor(this));
			}
			
			Logger.logEvent("[LockerSettingActivity.loadThemeSetting]" + "clsName=" + clsName);
			// If loading fails, the manager is dropped and only the main section is shown.
			if (settingManager.loadSetting(clsName)) {
				for (int i = 0; i < settingManager.getSectionCount(); i++) {
					Section section = settingManager.getSection(i);
					sectionAdapter.addSection(ResourceUtils.resolveString(themeContext, section.getTitle()), 
							new ItemListAdapter(section.getItems()));
				}
			} else {
				settingManager = null; 
			}
			lvList.setAdapter(sectionAdapter);
		}
    }

    /**
     * Builds a checkbox row. A stored value from the item's manager takes priority; a negative
     * result means nothing is stored, so the item's default applies, and any nonzero value checks
     * the box. Example: restore gives -1 and the default is 1, so the box starts checked.
     */
    private View createCheckView(CheckItem item) {
    	View parent = inflater.inflate(R.layout.setting_checktype, null);

    	String strDesc = ResourceUtils.resolveString(themeContext, item.getDesc());
   		TextView tvCheckDesc = (TextView)parent.findViewById(R.id.id_setting_checktype_desc);
    	// The description is optional; a missing one, or a "$" name with no string resource, hides
    	// the line.
    	if (strDesc == null) {
    		tvCheckDesc.setVisibility(View.GONE);
    	} else {
    		tvCheckDesc.setText(strDesc);
    	}

    	TextView tvCheckTitle = (TextView)parent.findViewById(R.id.id_setting_checktype_title);
    	tvCheckTitle.setText(ResourceUtils.resolveString(themeContext, item.getTitle()));

    	String iconName = item.getIcon();
    	if (iconName != null) {
    		ImageView ivCheckIcon = (ImageView)parent.findViewById(R.id.id_setting_checktype_icon);
    		ivCheckIcon.setImageDrawable(ResourceUtils.resolveDrawable(themeContext, iconName));
    	}

    	CheckBox cbCheck = (CheckBox)parent.findViewById(R.id.id_setting_checktype_check);
		int selected = item.getManager().restore(item);
		if (selected < 0) selected = item.getSelected();
		cbCheck.setChecked(selected != 0);
		// The whole row acts as the toggle target, and the item travels as the checkbox tag, next
		// to the box handed to the listener.
		parent.setOnClickListener(new CheckItemToggleListener(this, cbCheck));
		cbCheck.setTag(item);
    	
        return parent;
    }
    
    /**
     * Builds a row showing the title and the currently chosen option as its description. The row
     * tag holds the item and the listener gets the description view, the same pair that
     * onClick(DialogInterface, int) reads from a SelectOneDialog to save and redisplay a choice.
     */
    private View createTextView(TextItem item) {
    	View parent = inflater.inflate(R.layout.setting_imagetype, null);
    	
    	TextView tvImageDesc = (TextView)parent.findViewById(R.id.id_setting_imagetype_desc);

		// The stored index is used, or the item's default when restore returns a negative value.
		// Only a TextPart choice shows a description; any other part hides the line.
		int selected = item.getManager().restore(item);
		if (selected < 0) selected = item.getSelected();
		Part selectedPart = item.getPart(selected);
		if (selectedPart instanceof TextPart) {
			TextPart part = (TextPart)selectedPart;

			tvImageDesc.setText(ResourceUtils.resolveString(themeContext, part.getTitle()));
			tvImageDesc.setVisibility(View.VISIBLE);
		} else {
			tvImageDesc.setVisibility(View.GONE);
		}
    	
		TextView tvImageTitle = (TextView)parent.findViewById(R.id.id_setting_imagetype_title);
    	tvImageTitle.setText(ResourceUtils.resolveString(themeContext, item.getTitle()));
    	
    	String iconName = item.getIcon();
    	if (iconName != null) {
    		ImageView ivImageIcon = (ImageView)parent.findViewById(R.id.id_setting_imagetype_icon);
    		ivImageIcon.setImageDrawable(ResourceUtils.resolveDrawable(themeContext, iconName));
    	}
    	
    	parent.setTag(item);
    	parent.setOnClickListener(new TextItemClickListener(this, tvImageDesc));
    	
        return parent;
    }    
    
    /**
     * Same layout and value display as createTextView; only the click listener differs.
     */
    private View createImageView(ImageItem item) {
    	View parent = inflater.inflate(R.layout.setting_imagetype, null);
    	
    	TextView tvImageDesc = (TextView)parent.findViewById(R.id.id_setting_imagetype_desc);
    	
		int selected = item.getManager().restore(item);
		if (selected < 0) selected = item.getSelected();
		Part selectedPart = item.getPart(selected);
		if (selectedPart instanceof TextPart) {
			TextPart part = (TextPart)selectedPart;

			tvImageDesc.setText(ResourceUtils.resolveString(themeContext, part.getTitle()));
			tvImageDesc.setVisibility(View.VISIBLE);
		} else {
			tvImageDesc.setVisibility(View.GONE);
		}
    	
		TextView tvImageTitle = (TextView)parent.findViewById(R.id.id_setting_imagetype_title);
    	tvImageTitle.setText(ResourceUtils.resolveString(themeContext, item.getTitle()));
    	
    	String iconName = item.getIcon();
    	if (iconName != null) {
    		ImageView ivImageIcon = (ImageView)parent.findViewById(R.id.id_setting_imagetype_icon);
    		ivImageIcon.setImageDrawable(ResourceUtils.resolveDrawable(themeContext, iconName));
    	}
    	
    	parent.setTag(item);
    	parent.setOnClickListener(new ImageItemClickListener(this, tvImageDesc));
    	
        return parent;
    }
    
    /**
     * Same as createTextView, except that the position listener also receives the row view itself.
     */
    private View createPositionView(PositionItem item) {
    	View parent = inflater.inflate(R.layout.setting_imagetype, null);
    	
    	TextView tvImageDesc = (TextView)parent.findViewById(R.id.id_setting_imagetype_desc); 	
		int selected = item.getManager().restore(item);
		if (selected < 0) selected = item.getSelected();
		Part selectedPart = item.getPart(selected);
		if (selectedPart instanceof TextPart) {
			TextPart part = (TextPart)selectedPart;

			tvImageDesc.setText(ResourceUtils.resolveString(themeContext, part.getTitle()));
			tvImageDesc.setVisibility(View.VISIBLE);
		} else {
			tvImageDesc.setVisibility(View.GONE);
		}
    	
		TextView tvImageTitle = (TextView)parent.findViewById(R.id.id_setting_imagetype_title);
    	tvImageTitle.setText(ResourceUtils.resolveString(themeContext, item.getTitle()));
    	
    	String iconName = item.getIcon();
    	if (iconName != null) {
    		ImageView ivImageIcon = (ImageView)parent.findViewById(R.id.id_setting_imagetype_icon);
    		ivImageIcon.setImageDrawable(ResourceUtils.resolveDrawable(themeContext, iconName));
    	}
    	
    	parent.setTag(item);
    	parent.setOnClickListener(new PositionClickListener(this, tvImageDesc, parent));
    	
        return parent;
    }
    
    /**
     * App link rows have no current-value line; a click opens the app-assignment dialog for this
     * item.
     */
    private View createAppLinkView(AppLinkItem item) {
    	View parent = inflater.inflate(R.layout.setting_imagetype, null);
    	
    	TextView tvImageDesc = (TextView)parent.findViewById(R.id.id_setting_imagetype_desc);
    	tvImageDesc.setVisibility(View.GONE);   	
    	
		TextView tvImageTitle = (TextView)parent.findViewById(R.id.id_setting_imagetype_title);
    	tvImageTitle.setText(ResourceUtils.resolveString(themeContext, item.getTitle()));
    	
    	String iconName = item.getIcon();
    	if (iconName != null) {
    		ImageView ivImageIcon = (ImageView)parent.findViewById(R.id.id_setting_imagetype_icon);
    		ivImageIcon.setImageDrawable(ResourceUtils.resolveDrawable(themeContext, iconName));
    	}
    	
    	parent.setTag(item);
    	parent.setOnClickListener(new AppLinkClickListener(this, item));
    	
        return parent;
    }
        
    /**
     * Adapter over one theme section's items. Each getView inflates a new row, ignores convertView
     * and restores values again. An item of any type not checked below gives a null view.
     */
    private class ItemListAdapter extends BaseAdapter {
        private ArrayList items;
    	
    	public ItemListAdapter(ArrayList items) {
    		this.items = items;
    	}
    	
		@Override
		public int getCount() {		
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createView((Item)items.get(position), convertView, parent);
		}

		private View createView(Item item, View convertView, ViewGroup parent) {
			if (item instanceof CheckItem) {
				return createCheckView((CheckItem)item);				
			} else if (item instanceof ImageItem) {
				return createImageView((ImageItem)item);
			} else if (item instanceof TextItem) {
				return createTextView((TextItem)item);
			} else if (item instanceof PositionItem) {
				return createPositionView((PositionItem)item);
			} else if (item instanceof AppLinkItem) {
				return createAppLinkView((AppLinkItem)item);
			}
    		return null;
		}
    }

    /**
     * Fixed first section with two rows: position 0 toggles the locker and position 1 opens theme
     * selection. getCount returning 2 keeps other positions, which would give null, from being
     * requested.
     */
    class MainMenuAdapter extends BaseAdapter {
		/**
		 * Exposed so that listeners holding this adapter, such as SelectionLaunchListener, can
		 * reach the activity.
		 */
		final LockerSettingActivity outer = LockerSettingActivity.this;

		private MainMenuAdapter() {}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vNew = null;
			if (position == 0) {
				vNew = inflater.inflate(R.layout.setting_checktype, null);
				
		    	TextView tvCheckDesc = (TextView)vNew.findViewById(R.id.id_setting_checktype_desc);
		    	tvCheckDesc.setVisibility(View.GONE);
		    	
		    	ImageView ivCheckIcon = (ImageView)vNew.findViewById(R.id.id_setting_checktype_icon);
		    	ivCheckIcon.setImageResource(R.drawable.setting_list_icon_turnofflockscreen);
		    	
		    	TextView tvCheckTitle = (TextView)vNew.findViewById(R.id.id_setting_checktype_title);
		    	tvCheckTitle.setText(getResources().getString(R.string.setting_locksetting_enable));
		    		    	
		    	CheckBox cbCheck = (CheckBox)vNew.findViewById(R.id.id_setting_checktype_check);
				// Unset means on, the same default that onCreate and onSharedPreferenceChanged
				// assume.
				cbCheck.setChecked(preferences.getBoolean("lockerOn", true));
				vNew.setOnClickListener(new LockerOnToggleListener(this, cbCheck));
			} else if (position == 1) {
				vNew = inflater.inflate(R.layout.setting_imagetype, null);
		    		    	
				TextView tvImageTitle = (TextView)vNew.findViewById(R.id.id_setting_imagetype_title);
		    	tvImageTitle.setText(getResources().getString(R.string.setting_locksetting_select));		
		    	
		    	TextView tvImageDesc = (TextView)vNew.findViewById(R.id.id_setting_imagetype_desc);
		    	tvImageDesc.setVisibility(View.GONE);
		    	
				ImageView ivImageIcon = (ImageView)vNew.findViewById(R.id.id_setting_imagetype_icon);
				ivImageIcon.setImageResource(R.drawable.setting_list_icon_lockthemesetting);
				vNew.setOnClickListener(new SelectionLaunchListener(this));
			}
			return vNew;
		}   	
    }
	   
	/**
	 * On the positive button, a SelectOneDialog saves the chosen index and shows that option's
	 * title, and an AppAssignDialog saves each enabled app link part. The negative button only
	 * dismisses; other buttons leave the dialog open.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (dialog instanceof SelectOneDialog) {
				SelectOneDialog oDlg = (SelectOneDialog)dialog;
				Object objs[] = oDlg.getItems();
				
				// Expected payload: the setting item and the TextView showing its current value
				if (objs != null && objs.length == 2) {
					Item item = (Item)objs[0];
					TextView tvImageDesc = (TextView)objs[1];	
					int selected = oDlg.getSelectedPosition();
					
					// The choice is saved first; if the chosen part is not a TextPart, the old
					// description text stays on screen.
					item.getManager().save(item, selected);
								
					Part selectedPart = item.getPart(selected);
					if (selectedPart instanceof TextPart) {
						TextPart part = (TextPart)selectedPart;
						tvImageDesc.setText(ResourceUtils.resolveString(themeContext, part.getTitle()));
					}
				}
			} 
			else if (dialog instanceof AppAssignDialog) {
				AppAssignDialog oDlg = (AppAssignDialog)dialog;
				AppLinkItem item = oDlg.getItem();
				// With no item nothing is saved, and this return also skips the dismiss below.
				if (item == null) 
					return;
				
				ArrayList parts = item.getParts();
				
				for (int i=0; i < parts.size(); i++) {
					AppLinkPart part = (AppLinkPart)parts.get(i);
					// Disabled parts keep whatever was stored for them before.
					if (!part.isEnable()) 
						continue;

					ResolveInfo apkInfo = oDlg.findResolveInfo(part);
					
					if (apkInfo != null) {
						// Stored as "app;package;activity", for example
						// "app;pkg.name;pkg.name.Main". A part with no matching app is saved as
						// null.
						String param = "app;" + apkInfo.activityInfo.applicationInfo.packageName + ";" + apkInfo.activityInfo.name;
						item.getManager().save(item, part, param);
					} else {
						item.getManager().save(item, part, null);
					}
				}

			}
			dialog.dismiss();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("lockerPkg") || key.equals("lockerCls")){
			refreshSettings();
		}else if(key.equals("lockerOn")){
			if(sharedPreferences.getBoolean("lockerOn", true) == true){
				startService(new Intent(this, LockerService.class));
				LockerService.scheduleAlarm(this);				
			}
			else{
				// An external theme's background process is killed as well. The built-in theme's
				// context is this activity, so it is skipped.
				if(currentLockerItem != null && currentLockerItem.getPackageContext(this) != this){
					LockerService.killBackgroundApp(this, currentLockerItem.getPackageName());
				}
				stopService(new Intent(this, LockerService.class));
				LockerService.cancelAlarm(this);
			}
		}
	}

	@Override
	public void onClick(View v) {	
		// The help button is the only view that this activity listens to directly.
		if(v == helpButton) {
			startActivity(new Intent(this, HelpActivity.class));
		}
	}
}
