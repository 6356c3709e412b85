/*
 * Lists the .apk files found in the backup directory stored in preferences, and installs the one
 * the user taps. onCreate reads the path, fills the static fileNames array through loadFileList,
 * and builds one title-and-arrow row per name for the list. Tapping a row hands the matching file
 * to the system package installer. When no list can be read, the activity shows an error toast and
 * closes.
 */
package com.ixsalia.backup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixsalia.db.R;
import com.ixsalia.db.base.InstallPreparer;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.TemplateFileCopier;
import com.ixsalia.util.common.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpgradeFromFileList extends Activity {
	private List<HashMap<String, Object>> fileList;
	private String backupPath;
	private SimpleAdapter adapter;
	private String fileExtension = "apk";
	/**
	 * Static, so it is shared by every instance; rows are built from it in order, so a list
	 * position is also its index here.
	 */
	private static String[] fileNames;

	private List<HashMap<String, Object>> buildFileItems() {
		List<HashMap<String, Object>> items = new ArrayList<>();
		for (int i = 0; i < fileNames.length; i++) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("title", fileNames[i]);
			map.put("icon", R.drawable.right_arrow);
			items.add(map);
		}
		return items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(com.ixsalia.rhodolite.R.layout.backup_menu_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.ui_titlebar);
		((Button) findViewById(R.id.ui_titlebar_help_btn))
				.setVisibility(View.GONE);
		// The manager is closed right after the path is read, as nothing else in this activity
		// uses it.
		IxsaliaPreferenceManager pos = new IxsaliaPreferenceManager(this);
		backupPath = pos.getBackupPath();
		pos.close();
		// A null array from the file lister means the path could not be listed; an empty array
		// still shows the screen, just with no rows.
		if(loadFileList(backupPath)) {
			fileList = buildFileItems();

			adapter = new SimpleAdapter(this,
					fileList,
					com.ixsalia.rhodolite.R.layout.simpletextview_4,
					new String[] {
							"title",
							"icon"
					}, new int[] {
							com.ixsalia.rhodolite.R.id.um_useracount,
							com.ixsalia.rhodolite.R.id.um_actionmap
					});
			ListView listView = (ListView) findViewById(com.ixsalia.rhodolite.R.id.backup_menu_list);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(onItemClickListener);
			findViewById(R.id.ui_titlebar_back_btn).setOnClickListener(
					backClickListener);
			((Button) findViewById(R.id.ui_titlebar_help_btn))
					.setOnClickListener(helpClickListener);
			((TextView) findViewById(R.id.ui_titlebar_txt))
					.setText(R.string.backup_load_file_title);
			((LinearLayout) findViewById(com.ixsalia.rhodolite.R.id.backup_load_file_tips))
					.setVisibility(View.VISIBLE);
		} else {
			ToastUtil.instance.showToast(this, this.getString(R.string.backup_path_is_wrong));
			finish();
		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
								int position, long index) {
			TrackViewHelper.trackViewOnClick(adapterView,view,position);
			// Runs InstallPreparer.prepare() before the installer is launched.
			InstallPreparer.prepare();
			String fileName = fileNames[position];
			// With backupPath "dir" and a tapped name "app.apk" this points at "dir/app.apk"; the
			// MIME type below makes Android route it to the package installer.
			Uri uri = Uri.fromFile(new File(backupPath + "/" + fileName));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// NEW_TASK starts the installer in its own task instead of stacking it on this list.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	};

	private boolean loadFileList(String filePath) {
		fileNames = TemplateFileCopier.listFileNames(filePath, fileExtension);
		return null != fileNames;
	}

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TrackViewHelper.trackViewOnClick(v);
			finish();
		}
	};

	/**
	 * Only passes the click to TrackViewHelper; the help button is hidden in onCreate, so it is
	 * normally not reachable.
	 */
	View.OnClickListener helpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TrackViewHelper.trackViewOnClick(v);
		}
	};
}
