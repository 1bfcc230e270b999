package com.seltavik.battery4080;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.seltavik.battery4080.pro.R;

public class MainActivity extends Activity {

	private MainFragment mainFragment;
	private AboutFragment aboutFragment;
	private HelpFragment helpFragment;

	private String[] menuTitles;

	private CharSequence title;
	private CharSequence drawerTitle;

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Order must match R.array.menu_titles_array: a drawer position indexes both values() and
	 * menuTitles. The theme is also stored as an ordinal, so reordering changes saved themes.
	 */
	public enum DrawerItem{
		main_select,
		light_theme_select,
		dark_theme_select,
		about_select,
		help_select,
		rate_it_select,
		feedback_select,
		exit_select
	}

	/**
	 * -1 matches no row, so the first selectItem(0) always runs.
	 */
	private int selectedPosition = -1;

	private class DrawerItemClickListener implements ListView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
				selectItem(position);
		}
	}

	//handler for selecting an item in the menu list
	private void selectItem(int position){
		// Picking the row already shown only closes the drawer.
		if(selectedPosition != position){
			FragmentManager fragmentManager = getFragmentManager();
			// The back stack entry name is this position as a string; onBackPressed parses it to
			// restore the title and checked row.
			DrawerItem item = DrawerItem.values()[position];
			switch(item){
			case main_select:
				//Go to the main status activity
				fragmentManager.beginTransaction().replace(R.id.content_frame, mainFragment)
				.addToBackStack(String.valueOf(position)).commit();
				drawerList.setItemChecked(position, true);
				setTitle(menuTitles[position]);
				break;

			case light_theme_select:
				//set light theme
				fragmentManager.beginTransaction().replace(R.id.content_frame, mainFragment)
				.addToBackStack(String.valueOf(position)).commit();
				drawerList.setItemChecked(position, true);
				setTitle(menuTitles[position]);
				// applyTheme restarts the activity, so the fragment and title set above last only
				// until then.
				applyTheme(item, true);
				break;

			case dark_theme_select:
				//set dark theme
				fragmentManager.beginTransaction().replace(R.id.content_frame, mainFragment)
				.addToBackStack(String.valueOf(position)).commit();
				drawerList.setItemChecked(position, true);
				setTitle(menuTitles[position]);
				applyTheme(item, true);
				break;

			case about_select:
				//Go to about activity
				fragmentManager.beginTransaction().replace(R.id.content_frame, aboutFragment)
				.addToBackStack(String.valueOf(position)).commit();
				drawerList.setItemChecked(position, true);
				setTitle(menuTitles[position]);
				break;

			case help_select:
				fragmentManager.beginTransaction().replace(R.id.content_frame, helpFragment)
				.addToBackStack(String.valueOf(position)).commit();
				drawerList.setItemChecked(position, true);
				setTitle(menuTitles[position]);
				break;
				
			// Rate, feedback and exit open no fragment and check no row, so they don't become
			// selectedPosition and picking one again acts again.
			case rate_it_select:
				openPlayStore(this.getString(R.string.pro_version_package_name));
				break;
				
			case feedback_select:
				sendFeedback();
				break;

			case exit_select:
				//Leave the application
				finish();
				break;
			}
			if(item.ordinal() < DrawerItem.rate_it_select.ordinal()){
				selectedPosition = position;
			}
		}
		//close the drawer
		drawerLayout.closeDrawer(drawerList);
	}


	//Change the theme
	private void applyTheme(DrawerItem item, boolean refresh){
		SharedPreferences.Editor editor = getSharedPreferences("Battery4080Prefs", MODE_PRIVATE).edit();
		// getThemeResource treats every stored value other than light_theme_select's ordinal as
		// dark.
		editor.putInt("theme", item.ordinal());
		// commit writes synchronously, so the restarted activity reads the new theme.
		editor.commit();
		// The theme is applied only in onCreate, so a new instance is started.
		if(refresh){
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			//start in a new task
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	//Check whether the string passed is a number
	public static boolean isNumeric(String number){
		// Only whole numbers in int range pass: "3" is true; "3.0", "" and null are false.
		boolean result = false;
		try{
			Integer.parseInt(number);
			result = true;
		}
		catch (NumberFormatException | NullPointerException e){

		}
		return result;
	}

	private int getThemeResource(){
		//get the theme
		SharedPreferences prefs = getSharedPreferences("Battery4080Prefs", MODE_PRIVATE);
		int theme = prefs.getInt("theme", ThemeConstants.lightThemeIndex);
		if(theme == DrawerItem.light_theme_select.ordinal()){
			return R.style.AppThemeLight;
		}

		return R.style.AppThemeDark;
	}

	//send application feedback through email
	private void sendFeedback(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/email");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ this.getString(R.string.developer_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.email_subject));
		
		//Outsource the intent outside the app
		startActivity(Intent.createChooser(intent, this.getString(R.string.send_feedback)));
	}
	
	//open the page in google play store
	private void openPlayStore(String packageName){
		Uri uri = Uri.parse(this.getString(R.string.market_app_base_uri) + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try{
			startActivity(intent);
		}
		catch(ActivityNotFoundException e){
			// Falls back to the web address when no app handles the market URI. A failure here is
			// not caught.
			uri = Uri.parse(this.getString(R.string.http_app_base_uri)+packageName);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
	
	
	//Handler for the back button
	@Override
	public void onBackPressed() {

		//get back stack entry count
		int entryCount = getFragmentManager().getBackStackEntryCount();

		//Proceed if current content is not main
		if(entryCount > 1){
			// popBackStack is asynchronous, so the count read above still includes the top entry,
			// and entryCount-2 names the entry that becomes current.
			getFragmentManager().popBackStack();

			FragmentManager fragmentManager = getFragmentManager();
			String tagAsIndex = fragmentManager.getBackStackEntryAt(entryCount-2).getName();  //The back stack entry name holds the menu index
			//get the menu index
			if(isNumeric(tagAsIndex)){
				int index = Integer.valueOf(tagAsIndex);
				setTitle(menuTitles[index]);
				drawerList.setItemChecked(index, true);
				//store it
				selectedPosition = index;
			}
		}
		else{
			getFragmentManager().popBackStack(); //Pop the back stack
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so views inflate with it; the value also
		// picks the drawer colour below.
		int theme = getThemeResource();
		setTheme(theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//check proper permissions
		requestStoragePermission();
		
		// drawerTitle keeps the activity label; title then follows setTitle.
		title = drawerTitle = getTitle();

		menuTitles = getResources().getStringArray(R.array.menu_titles_array);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);

		//Plug adapter for the list item
		drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, menuTitles));
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		//Set the list view background color
		if(theme == R.style.AppThemeLight){
			drawerList.setBackgroundColor(Color.parseColor("#CBCBCB"));
		}
		else{
			drawerList.setBackgroundColor(Color.parseColor("#222222"));
		}
		

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close){
			@Override
			public void onDrawerOpened(View view){
				MainActivity.this.getActionBar().setTitle(drawerTitle);
				MainActivity.this.invalidateOptionsMenu(); //calls onPrepareOptionsMenu() again
			}

			@Override
			public void onDrawerClosed(View view){
				MainActivity.this.getActionBar().setTitle(title);
				MainActivity.this.invalidateOptionsMenu(); //calls onPrepareOptionsMenu() again
			}
		};

		//Add drawer toggle as listener to draw events
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		//Create the fragments before they are used
		mainFragment = new MainFragment();
		helpFragment = new HelpFragment();
		aboutFragment = new AboutFragment();

		// On recreation the fragment manager restores the content, so only a fresh start selects
		// the main row.
		if(savedInstanceState == null){
			selectItem(0);
		}

		//Other features
		RateAppDialog.maybeShowRatePrompt(this);
		
		//handle permission requests
		PermissionHandler.handlePermissions(this);
		
		//welcome message
		SharedPreferences prefs = getSharedPreferences("Battery4080Prefs", MODE_PRIVATE);
		// The flag is saved after showing, so the dialog appears once per install.
		if(!prefs.getBoolean("welcome_shown", false)){
			WelcomeDialog.showWelcomeDialog(this);
			//set it to true so as to no show again
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("welcome_shown", true);
			editor.commit();
		}
		//show update notes
		try{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			//previous shared pref version
			int prevCode = prefs.getInt("previous_installed_version", -1); //default for failure;
			if(prevCode < info.versionCode){
				//Show update notes here
				UpdateNotes.showUpdateNotes(this);
				//store the new version code for next time
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("previous_installed_version", info.versionCode);
				editor.commit();
			}
		}
		catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Already on the main row, the status is refreshed instead of replacing the fragment.
		if(selectedPosition != 0){
			selectItem(0); //go back to the main fragment with the menu hidden
		}
		else{
			mainFragment.refreshStatus(); //direct refresh the available status
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Pass the event to the action bar toggle
		if(drawerToggle.onOptionsItemSelected(item)){
			return true;
		}

		switch(item.getItemId()){

		}
		return true;
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//Sync state of the toggle to match drawer panel
		drawerToggle.syncState();
	}
	
	//Handler for the permission request call back
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		//process the result
		boolean isGranted = false;
		// requestCode is not checked. Indexes 0 and 1 follow the read-then-write order in
		// requestStoragePermission, and both must be granted.
		if(grantResults.length < 1){
			isGranted = false; //empty results indicate that the request was cancelled
		}
		else if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED ){
			isGranted = true;
		}
		
		if(!isGranted){
			//Show some message indicating that the permission has been denied
			PermissionHandler.showPermissionDenied(this);
		}
		else{
			//permission has been granted by the user, continue with the given request
			PermissionHandler.handlePermissions(this);
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Kept so the drawer toggle callbacks can put it back.
		this.title = title;
		getActionBar().setTitle(this.title);
	}

	//Request permissions for reading and writing external storage
	private void requestStoragePermission(){
		
			int readPermissionState = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
			
			//Request for permission
			if(readPermissionState != PackageManager.PERMISSION_GRANTED){
				// Read and write are asked for together whenever read is missing.
				String[] permissions = new String[]{ 
										"android.permission.READ_EXTERNAL_STORAGE",
										"android.permission.WRITE_EXTERNAL_STORAGE"
				};
				int requestCode = 2;
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}	
	}
}
