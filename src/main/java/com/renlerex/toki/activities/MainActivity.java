package com.renlerex.toki.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renlerex.toki.Fragments.AboutFragment;
import com.renlerex.toki.Fragments.ChatFragment;
import com.renlerex.toki.Fragments.FeedbackFragment;
import com.renlerex.toki.Fragments.GeneralSettingsDialogFragment;
import com.renlerex.toki.Fragments.NavigationDrawerFragment;
import com.renlerex.toki.Fragments.NewChatFragment;
import com.renlerex.toki.Fragments.NewUserFragment;
import com.renlerex.toki.R;
import com.renlerex.toki.adapters.TokiFragmentAdapter;
import com.renlerex.toki.communication.INotificationManagerListener;
import com.renlerex.toki.communication.TokiNotificationManager;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.datamodel.ChatMessage;
import com.renlerex.toki.utils.ApiHandler;
import com.renlerex.toki.utils.MetricsUtil;
import com.renlerex.toki.utils.SessionManager;
import com.renlerex.toki.utils.TokiPreferences;
import com.viewpagerindicator.TabPageIndicator;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/* Push notification members */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String PUSH_CHAT_ID = "PUSH_CHAT_ID";

	private String[] _drawerItems = null;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}
	 * .
	 */
	private CharSequence _title;

	/**
	 * Flag used to identify the first resume of this activity, to track app
	 * activations into Facebook
	 */
	private boolean alreadyResumed = false;

	/**
	 * Get the items used to populate the drawer of the application
	 * @return The titles of the drawer sections.
	 */
	private String[] getDrawerItems() {

		// The titles are built once per activity instance and reused as tags afterwards.
		if (_drawerItems == null) {
			_drawerItems = new String[] { getString(R.string.title_section1),
					getString(R.string.title_section2),
					getString(R.string.title_section3),
					getString(R.string.title_section4),
					getString(R.string.title_section5) };
		}

		return _drawerItems;
	}

	/**
	 * The Lollipop-only window and task calls are guarded by the SDK check below. This annotation
	 * only tells lint they are intentional.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Fabric must be initialised before the Crashlytics user setters below.
		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.activity_main);
		TokiPreferences.init(this);
		if(SessionManager.getInstance().userSession.hasUser()) {
			Crashlytics.setUserIdentifier(SessionManager.getInstance().userSession.getActiveUserId());
			Crashlytics.setUserName(SessionManager.getInstance().userSession.getActiveUserName());
			Crashlytics.setUserEmail(SessionManager.getInstance().userSession.getActiveUserEmail());
		}

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		_title = getTitle();

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#009fd9")));

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.parseColor("#00668b"));

			// This sets the label and colour of the app's entry in the recents screen.
			ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription("toki", null, Color.parseColor("#00668b"));
			setTaskDescription(taskDesc);
		}
	}

	// Display the fragment corresponding to the selected drawer item
	@Override
	public void onNavigationDrawerItemSelected(int position) {

		FragmentManager fragmentManager = getSupportFragmentManager();

		/* If leaving the new chat screen remove it from back stack */
		Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
		if (currentFragment instanceof NewChatFragment) {
			fragmentManager.popBackStack();
		}
		
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left_fade, R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right_fade);
		String selection = getDrawerItems()[position];
		// The drawer title is both the fragment tag and the back stack name, so a section shown
		// earlier is found again by its title.
		Fragment fragmentToShow = fragmentManager.findFragmentByTag(selection);

		if (fragmentToShow == null) {
			fragmentToShow = PlaceholderFragment.newInstance(position + 1);
		} else {
			if(fragmentToShow.isDetached()) {
				// The other fragments are detached in their own transaction, committed before this
				// one.
				detachAllFragmentsButOne(fragmentToShow);
				ft.attach(fragmentToShow);
			}
		}

		// onSectionAttached subtracts 1 again, so drawer position 0 becomes section 1 and then
		// title index 0.
		onSectionAttached(position + 1);
		ft.replace(R.id.container, fragmentToShow, selection).addToBackStack(
				selection).commit();

	}

	private void detachAllFragmentsButOne(Fragment fragmentExcluded) {

		List<Fragment> allFragments = getSupportFragmentManager().getFragments();
		// getFragments can return null when no fragment was ever added.
		if(allFragments != null) {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			for(Fragment fragment : allFragments) {
				if(fragment != null) {
					// Fragment.equals is identity, so only this exact instance is kept attached.
					if(!fragment.equals(fragmentExcluded)) {
						if(!fragment.isDetached()) {
							ft.detach(fragment);
						}
					}
				}
			}

			ft.commit();
		}
	}

	public void onSectionAttached(int number) {
		
		// number must be 1 to 5, matching the five drawer titles; any other value throws
		// ArrayIndexOutOfBoundsException.
		_title = getDrawerItems()[number - 1];
	}

	public void restoreActionBar() {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean ret;
		// While the drawer is open the main menu is not inflated and the title is not restored.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			ret = true;
		} else {
			// calls onPrepareOptionsMenu.
			ret = super.onCreateOptionsMenu(menu);
		}

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		/* Add new chat was selected */
		boolean result = false;
		if (item.getItemId() == R.id.action_add_chat) {

			if (!SessionManager.getInstance().userSession.hasUser()) {

				FragmentManager fragmentManager = getSupportFragmentManager();

				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.setCustomAnimations(
						R.anim.fragment_slide_in_right,
						R.anim.fragment_slide_out_right_fade,
						R.anim.fragment_slide_in_left,
						R.anim.fragment_slide_out_left_fade);

				Fragment newUserFragment = fragmentManager.findFragmentByTag("NewUser");
				if (newUserFragment == null) {
					newUserFragment = new NewUserFragment();
				} else {
					// An existing NewUser fragment is removed and replaced by a new instance, so
					// the login screen always starts fresh.
					ft.remove(newUserFragment);
					newUserFragment = new NewUserFragment();
				}

				ft.replace(R.id.container, newUserFragment, "NewUser").addToBackStack("NewUser").commit();

			} else {
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				Fragment newChatFragment = fragmentManager.findFragmentByTag("NewChatFragment");
				if (newChatFragment == null) {
					newChatFragment = new NewChatFragment();

				} else {

					// A detached NewChatFragment is reattached alone, after every other fragment
					// is detached.
					if (newChatFragment.isDetached()) {
						detachAllFragmentsButOne(newChatFragment);
						ft.attach(newChatFragment);
					}

				}

				ft.replace(R.id.container, newChatFragment, "NewChatFragment").addToBackStack("NewChatFragment").commit();
			}

			result = true;

		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/* (non-Javadoc)
	 * Called when back is pressed.
	 * @see android.support.v4.app.FragmentActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		// With more than one entry, the top one is popped. popBackStack is asynchronous, so the
		// lookup below still finds the fragment being popped, which is then removed. Otherwise the
		// home screen is opened and the activity is not finished.
		if (fragmentManager.getBackStackEntryCount() > 1) {
			fragmentManager.popBackStack();

			Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
			if (currentFragment != null) {

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.remove(currentFragment).commit();
			}
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		getSupportActionBar().setElevation(0f);

		// onPause clears this flag, so this branch runs on every resume that follows a pause. The
		// other branch is taken only on a second resume with no pause in between.
		if (alreadyResumed) {
			alreadyResumed = false;
		} else {
			alreadyResumed = true;
			AppEventsLogger.activateApp(this);

			/* Also inform service */
			ApiHandler.informUserLoggedIn(this);

			/* Measure any startup metrics */
			MetricsUtil.startMeasuringMetric("APP_MADE_VISIBLE");

			/* Register for push notifications. */
			registerInBackground();

			/* Check intents for push notif that launched app so we open the right chat. */
			String nextChatID = getIntent().getStringExtra(PUSH_CHAT_ID);
			if (!TextUtils.isEmpty(nextChatID)) {

				// The extra is dropped so that a later resume does not reopen the same chat.
				getIntent().removeExtra(PUSH_CHAT_ID);

				/* Obtain info on the chat which matches the received push notification. */
				ApiHandler.getChatInfo(this, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("toki", "received chat: " + response);
						try {
							/* Extract the JSON object in the 'd' field in the received json. */
							JSONObject jsonResponse = new JSONObject(response);
							// The 'd' field holds the chat as a JSON string, so it is parsed a
							// second time.
							JSONObject chatJson = new JSONObject(jsonResponse.getString("d"));

							/* Now show the proper chat, unless this activity is gone by now */
							ChatDescription newDescription = new ChatDescription(chatJson);
							if (!getSupportFragmentManager().isDestroyed()) {
								showChatFragment(new ChatFragment(), newDescription);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, nextChatID);
			}
		}
	}

	/* (non-Javadoc)
	 * Called when app pauses 
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	public void onPause() {

		super.onPause();
		alreadyResumed = false;
		AppEventsLogger.deactivateApp(this);

		/* Also inform service */
		ApiHandler.informUserLeftApp(this);
	}

	/**
	 * Registers on the GCM service
	 */
	private void registerInBackground() {

		/* Start a new asynctask to do the register */
		AsyncTask<Object, Object, Object> registrationTask = new AsyncTask<Object, Object, Object>() {

			// This runs on a worker thread because gcm.register blocks on the network. On
			// IOException the regid is not sent to the server and only the message is logged.
			@Override
			protected String doInBackground(Object... params) {

				/* Do the register */
				String msg;
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
					String regid = gcm.register(SENDER_ID);
					msg = "Device registered";
					ApiHandler.registerForNotifications(MainActivity.this, regid);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}

				/* Debug log */
				Log.d("toki", msg);
				return msg;
			}
		};

		/* Run the registration */
		registrationTask.execute();
	}

	/**
	 * When the settings item has been clicked.
	 * @param pressedButton The pressed view.
	 */
	public void onSettingsClick(View pressedButton) {

		/* Create settings dialog */
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Any earlier settings dialog is removed in the same transaction, so only one is shown.
		// The back stack entry lets back dismiss it.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("GeneralSettingsDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack("GeneralSettingsDialogFragment");
		GeneralSettingsDialogFragment goToSettingsDialog = new GeneralSettingsDialogFragment();
		goToSettingsDialog.show(ft, "GeneralSettingsDialogFragment");
	}

	/**
	 * Shows a chat.
	 * @param newChatFragment The chat fragment to show.
	 * @param nextDescription The description of the chat to show.
	 */
	private void showChatFragment(Fragment newChatFragment, ChatDescription nextDescription) {

		/* Build bundle with the chat settings passed to the chat fragment. */
		Bundle args = new Bundle();
		// These keys are the contract with the chat fragment, which reads its settings from them.
		args.putString("CHAT_SETTINGS_CHAT_ID", nextDescription.ChatID);
		args.putString("CHAT_SETTINGS_TITLE", nextDescription.Name);
		args.putString("CHAT_SETTINGS_DESCRIPTION", nextDescription.Description);
		args.putString("CHAT_SETTINGS_CHAT_OWNER_ID", nextDescription.UserID);
		args.putString("CHAT_SETTINGS_CHAT_SECONDARY_ID", nextDescription.SecondaryID);
		args.putBoolean("CHAT_SETTINGS_FOLLOWING", nextDescription.isFollowing);
		args.putBoolean("CHAT_SETTINGS_NOTIFICATIONS", nextDescription.pushEnabled);
		// Lat and Lon must be numeric strings. A null value throws NullPointerException and a
		// malformed one throws NumberFormatException.
		args.putFloat("CHAT_SETTINGS_LAT", Float.parseFloat(nextDescription.Lat));
		args.putFloat("CHAT_SETTINGS_LON", Float.parseFloat(nextDescription.Lon));
		newChatFragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The chat info may answer after the user left the app: the chat is then shown on return.
		ft.replace(R.id.container, newChatFragment, "ChatFragment").addToBackStack("ChatFragment").commitAllowingStateLoss();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * When the log in button was pressed, call new user fragment
	 * @param pressedButton The same
	 */
	public void onLoginButtonClick(View pressedButton) {

		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(
				R.anim.fragment_slide_in_right,
				R.anim.fragment_slide_out_right_fade,
				R.anim.fragment_slide_in_left,
				R.anim.fragment_slide_out_left_fade);

		Fragment newUserFragment = fragmentManager.findFragmentByTag("NewUser");
		if (newUserFragment == null) {
			newUserFragment = new NewUserFragment();

		} else {

			// Unlike the add-chat path, an existing NewUser fragment is reused here and only
			// reattached if it was detached.
			if (newUserFragment.isDetached()) {
				ft.attach(newUserFragment);
			}

		}

		ft.replace(R.id.container, newUserFragment, "NewUser").addToBackStack("NewUser").commit();

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements INotificationManagerListener {

		private static final String ARG_SECTION_NUMBER = "section_number";
		private TabPageIndicator _titleIndicator;
		private ViewPager _viewPager;
		private TokiFragmentAdapter _tokiPagerAdapter;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static Fragment newInstance(int sectionNumber) {
			
			Fragment toReturn;
			// Sections are 1-based, as passed from position + 1. Section 2 opens NewUserFragment,
			// 3 FeedbackFragment and 4 AboutFragment. Sections 1 and 5 get a PlaceholderFragment
			// carrying its section number.
			if (sectionNumber == 4) {
				toReturn = new AboutFragment();
			} else if (sectionNumber == 3) {
				toReturn = new FeedbackFragment();
			} else if (sectionNumber == 2) {
				toReturn = new NewUserFragment();
			} else {
				toReturn = new PlaceholderFragment();
				Bundle args = new Bundle();
				args.putInt(ARG_SECTION_NUMBER, sectionNumber);
				toReturn.setArguments(args);
			}
			
			return toReturn;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {

			super.onActivityCreated(savedInstanceState);

			/* Obtain references to view elements. */
			_titleIndicator = (TabPageIndicator) getView().findViewById(R.id.titles);
			_viewPager = (ViewPager) getView().findViewById(R.id.pager);

			/* Initialize adapter. */
			_tokiPagerAdapter = new TokiFragmentAdapter(getChildFragmentManager());
			_viewPager.setAdapter(_tokiPagerAdapter);
			_titleIndicator.setViewPager(_viewPager);
			ViewCompat.setElevation(_titleIndicator, 30);

			/* Add as observer of new messages received */
			TokiNotificationManager.unregister(this);
			TokiNotificationManager.registerAsMessageObserver(this);
		}

		@Override
		public void onDestroyView() {

			super.onDestroyView();
			// Registered again by onActivityCreated when the view is made again.
			TokiNotificationManager.unregister(this);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {

			super.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onAttach(Activity activity) {

			super.onAttach(activity);

			// The fragment must be created through newInstance, because other instances have no
			// arguments and getArguments() returns null.
			int sectionToAttach = getArguments().getInt(ARG_SECTION_NUMBER);
			((MainActivity) activity).onSectionAttached(sectionToAttach);
		}

		@Override
		public void onResume() {

			super.onResume();

			((MainActivity) getActivity()).onSectionAttached(
					getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
		}

		/* (non-Javadoc)
		 * Called when a new message was received from this user chats.
		 */
		@Override
		public boolean onNewMessageReceived(final ChatMessage message) {

			/* If message was received and fragment is visible show a toast informing the received message. */
			if (_titleIndicator != null && _titleIndicator.isShown()) {

				if(getActivity() != null) {

					// The listener may be called off the UI thread, so the toast is posted to it.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getActivity(), message.UserName + ": " + message.ChatMessage, Toast.LENGTH_SHORT).show();

						}
					});

				}
			}

			return false;
		}
	}

}
