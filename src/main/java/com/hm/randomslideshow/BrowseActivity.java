/*
 * Shows a grid of storage sources and sends the tapped one to FileBrowserActivity as a PATH extra,
 * with an optional TITLE. Each grid cell's view tag, set by BrowseGridAdapter, picks the URL: a
 * fixed String for built-in sources, or a StorageObject for an extra mounted volume. Before
 * launching, a tap may pass through a runtime permission request, the system folder picker, a
 * premium dialog or the SMB settings dialog. The fields pendingUrl and pendingTitle carry the
 * chosen target across those asynchronous steps so that a later callback can resume. When the file
 * browser returns RESULT_OK, this activity finishes too.
 */
package com.hm.randomslideshow;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BrowseActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, PopupMenu.OnMenuItemClickListener
{
	/**
	 * Built in onCreate; its smbPosition tells onItemLongClick which cell is SMB.
	 */
	private BrowseGridAdapter adapter;
	/**
	 * May be null, so the code below checks it before reading purchase state.
	 */
	private Billing billing;

	public static int CODE_EXTERNAL_DEVICE_PERMISSION = 1;
	/**
	 * Used only for the permission request, so it does not clash with request code 0 that
	 * startFileBrowser passes to startActivityForResult, which comes back through a different
	 * callback.
	 */
	public static int CODE_FILE_PERMISSION = 0;

	/**
	 * Target remembered while a permission request, folder picker or SMB dialog is pending, then
	 * replayed by the callback that finishes that step.
	 */
	private String pendingUrl, pendingTitle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse);

		billing = Billing.getInstance(getApplicationContext(), null);

		GridView grid = findViewById(R.id.browse_grid);
		adapter = new BrowseGridAdapter(this);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (billing!=null)
			billing.refresh();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the file browser launched by startFileBrowser; a RESULT_OK from it
		// closes this screen as well.
		if (requestCode==0 && resultCode==RESULT_OK)
			finish();

		// Folder picker result from the USB branch on Android 10 and later; the tree URI is
		// URL-decoded, e.g. "a%2Fb" becomes "a/b", and opened with the title saved before the
		// picker started.
		if (requestCode==CODE_EXTERNAL_DEVICE_PERMISSION && data!=null)
		{
			String url = data.getData().toString();
			try {
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			pendingUrl = url;
			startFileBrowser(pendingUrl, pendingTitle);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Premium is offered only when the product is available and its state is neither PURCHASED
		// nor PENDING.
		boolean isPremiumOffered = false;
		if (billing!=null && billing.isPremiumProductAvailable()) {
			Billing.PurchasedState state = billing.getPremiumState();
			if (state!=Billing.PurchasedState.PURCHASED && state!=Billing.PurchasedState.PENDING) {
				isPremiumOffered = true;
			}
		}

		MenuItem item = menu.findItem(R.id.premium);
		if (item != null)
			item.setVisible(isPremiumOffered);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id==R.id.settings) {
			startActivity(new Intent(this, SlideshowSettingsActivity.class));
		}
		else if (id==R.id.premium) {
			buyPremium();
		}

		// Consumes every item, including ids handled by neither branch.
		return true;
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If request is cancelled, the result arrays are empty.
		if (requestCode==CODE_FILE_PERMISSION && grantResults.length>0 &&
				grantResults[0]==PackageManager.PERMISSION_GRANTED) {
			// Only one permission was requested, so grantResults[0] is its result; the target
			// saved in onItemClick is then opened.
			if (pendingUrl!=null) {
				startFileBrowser(pendingUrl, pendingTitle);
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Fixed sources carry a String tag and extra volumes carry their StorageObject; any other
		// tag, including null, ignores the tap.
		Object obj = view.getTag();
		String tag;
		BrowseGridAdapter.StorageObject storageObject = null;
		if (obj instanceof String) {
			tag = (String) obj;
		}
		else if (obj instanceof BrowseGridAdapter.StorageObject) {
			tag = "USB";
			storageObject = (BrowseGridAdapter.StorageObject) obj;
		}
		else
			return;

		String url = null, title = null;
		boolean isPermissionRequired = true;
		switch (tag) {
			case "MAIN":
				url = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
				title = getString(R.string.main_storage);
				break;

			// DL and CAM leave title null, so startFileBrowser adds no TITLE extra for them.
			case "DL":
				url = "file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				break;

			case "CAM":
				url = "file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
				break;

			case "IMG":
				url = "img://img";
				title = getString(R.string.images);
				break;

			case "VID":
				url = "vid://vid";
				title = getString(R.string.videos);
				break;

			case "USB":
				if (storageObject==null)
					return;
				// From Android 10 on the volume is browsed as a document tree from the system
				// folder picker; its result comes back with CODE_EXTERNAL_DEVICE_PERMISSION.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					pendingTitle = storageObject.name;
					startActivityForResult(storageObject.volume.createOpenDocumentTreeIntent(), CODE_EXTERNAL_DEVICE_PERMISSION);
					return;
				}
				// Before Android 10 the volume is opened directly by the mount path found through
				// reflection in BrowseGridAdapter.
				url = "file://" + storageObject.mountPath;
				title = storageObject.name;
				break;

			case "SMB":
				url = "smb://";
				// SMB is the only source that skips the storage permission check.
				isPermissionRequired = false;
				break;

			default:
				return;
		}

		// Without the permission, the target is saved and onRequestPermissionsResult opens it once
		// access is granted; a denial leaves nothing opened.
		if (isPermissionRequired && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
			pendingUrl = url;
			pendingTitle = title;
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CODE_FILE_PERMISSION);
			return;
		}

		if (tag.equals("SMB"))
		{
			// Only PURCHASED opens SMB; PENDING, any other state or a null billing shows the
			// premium dialog instead.
			if (billing==null || billing.getPremiumState() != Billing.PurchasedState.PURCHASED) {
				smbPremiumDialog();
				return;
			}

			SlideshowSettings settings = SlideshowSettings.getSingleton(getApplicationContext());
			String smbHost = settings.getSmbHost();
			// With no host saved yet, the dialog opens with fromMenu false so its OK button goes
			// on to open the browser with the pending target.
			if (smbHost==null || smbHost.length()==0) {
				pendingUrl = url;
				pendingTitle = title;
				smbDialog(false);
				return;
			}
		}

		startFileBrowser(url, title);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only the SMB cell has a popup; returning false for other cells leaves the long click
		// unconsumed.
		if (position == adapter.smbPosition) {
			PopupMenu popupMenu = new PopupMenu(this, view);
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.setGravity(Gravity.END);
			popupMenu.inflate(R.menu.smb_menu);
			popupMenu.show();
			return true;
		}
		else {
			return false;
		}
	}

	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.smb_settings) {
			// Opened from the menu, OK only saves the settings and opens no browser.
			smbDialog(true);
			return true;
		}
		return false;
	}

	void smbDialog(boolean fromMenu)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.smb);
		// No listener is set here; onShow replaces the OK click handler, so a failed check keeps
		// the dialog open instead of closing it.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		ViewGroup viewRoot = findViewById(android.R.id.content);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.smb_dialog, viewRoot, false);
		SlideshowSettings settings = SlideshowSettings.getSingleton(getApplicationContext());
		final EditText host = dialogView.findViewById(R.id.host);
		final EditText username = dialogView.findViewById(R.id.username);
		final EditText password = dialogView.findViewById(R.id.password);
		final EditText port = dialogView.findViewById(R.id.port);
		final CheckBox anonymous = dialogView.findViewById(R.id.anonymous);
		boolean anonymousVal = settings.isSmbAnonymous();

		host.setText(settings.getSmbHost());
		// In anonymous mode the stored credentials are not filled in and the fields stay disabled.
		if (!anonymousVal) {
			username.setText(settings.getSmbUsername());
			password.setText(settings.getSmbPassword());
		} else {
			username.setEnabled(false);
			password.setEnabled(false);
		}
		port.setText(String.valueOf(settings.getSmbPort()));
		anonymous.setChecked(anonymousVal);

		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				anonymous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						username.setEnabled(!isChecked);
						password.setEnabled(!isChecked);
					}
				});

				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String strHost = "", strUsername = "", strPassword = "";
						boolean isAnonymous;
						// Kept as the port when the typed value cannot be parsed.
						int intPort = SlideshowSettings.DEFAULT_SMB_PORT;
						try {
							strHost = host.getText().toString().trim();
							strUsername = username.getText().toString().trim();
							strPassword = password.getText().toString();
							isAnonymous = anonymous.isChecked();

							// The host is always required; username and password are required only
							// when not anonymous; each failure shows a toast and returns with the
							// dialog still open.
							if (strHost==null || strHost.length()==0) {
								Utils.toastMsgCenter(BrowseActivity.this, getString(R.string.smb_dialog_error_host));
								return;
							}
							if (!isAnonymous) {
								if (strUsername==null || strUsername.length()==0) {
									Utils.toastMsgCenter(BrowseActivity.this, getString(R.string.smb_dialog_error_username));
									return;
								}
								if (strPassword==null || strPassword.length()==0) {
									Utils.toastMsgCenter(BrowseActivity.this, getString(R.string.smb_dialog_error_password));
									return;
								}
							}

							// An empty or non-numeric port such as "abc" leaves intPort at
							// DEFAULT_SMB_PORT.
							String portStr = port.getText().toString().trim();
							try {
								intPort = Integer.parseInt(portStr);
							} catch (NumberFormatException ignored) { }
						}
						catch (Exception e) {
							// Any other exception stores an empty, non-anonymous configuration.
							strHost = "";
							strUsername = "";
							strPassword = "";
							isAnonymous = false;
						}

						settings.setSmbConfig(strHost, strUsername, strPassword, intPort, isAnonymous);
						dialog.dismiss();

						// start file browser
						if (!fromMenu)
							startFileBrowser(pendingUrl, pendingTitle);
					}
				});

			}
		});

		dialog.show();
	}

	void buyPremium()
	{
		MainActivity.buyPremium(this, billing);
	}

	void smbPremiumDialog()
	{
		// A pending purchase gets an information dialog rather than a second purchase offer.
		if (billing!=null && billing.getPremiumState() == Billing.PurchasedState.PENDING) {
			Utils.simpleDialog(this, getString(R.string.premium_pending));
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.smb_premium_msg)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.purchase, (dialogInterface, i) -> buyPremium());
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	void startFileBrowser(String path, String title)
	{
		Intent intent = new Intent(this, FileBrowserActivity.class);
		intent.putExtra("PATH", path);
		if (title != null)
			intent.putExtra("TITLE", title);
		// Request code 0 is what onActivityResult checks to finish this activity on RESULT_OK.
		startActivityForResult(intent, 0);
	}
}
