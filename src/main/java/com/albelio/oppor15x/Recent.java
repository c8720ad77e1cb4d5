package com.albelio.oppor15x;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recent list screen. It mirrors MainActivity's grid sizing, loading dots and paging, but takes
 * its apps flags from MainActivity's static settings.
 */
public class Recent extends Activity {

	private Button categoriesButton, popularButton, appsButton;
	private ImageButton likesButton;
	private boolean loaded = false;
	private int dotStep = 0, pageNumber = 0;
	private RecentWallpaperAdapter wallpaperAdapter;
	private String userId = "";
	private GridView gridView;
	AdView adView;

	// CHECK IF INTERNET IS CONNECTED
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	private Button recentButton;

	// LOAD WALLPAPERS
	class RecentLoadTask extends AsyncTask<String, String, String> {

		// JSON DATA
		private int result = 0;

		/**
		 * Each task fetches one page into its own list. The first successful list becomes the
		 * adapter's backing list, and later ones are appended.
		 */
		ArrayList<HashMap<String, String>> wallpapers = new ArrayList<HashMap<String, String>>();

		// RETRIEVE WALLPAPERS FROM THE SERVER
		protected String doInBackground(String... args) {
			// If a failure happens before result is read, result stays 0, onPostExecute shows a
			// message and nothing retries.
			try {

				// CREATE DATA PACKET THAT WILL BE SENT TO SERVER
				JSONObject jobj = new JSONObject();
				// userId is only read on this screen. If MainActivity never stored one, user_id
				// goes out as an empty string.
				jobj.accumulate("user_id", userId);
				jobj.accumulate("page_number", pageNumber);
				String json = jobj.toString();
				// Retrieve wallpapers
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost("https://images.example/wallpapers_for_galaxy_s8/a_get_recent.php");
				StringEntity se = new StringEntity(json, "utf-8");
				post.setEntity(se);

				post.setHeader("Accept", "application/json");
				post.setHeader("Content-type", "application/json");

				HttpResponse response = client.execute(post);
				InputStream is = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, Charset.forName("utf-8")), 8);
				// Lines are joined without separators, which is harmless for JSON.
				String resData = "", line;

				while ((line = reader.readLine()) != null) {
					resData += line;
				}
				is.close();
				JSONObject resObj = new JSONObject(resData);
				result = resObj.getInt("result");
				// Retrieve and save data
				if (result == 1) {
					JSONArray wallpaperArray = resObj.getJSONArray("wallpapers");

					for (int i = 0; i < wallpaperArray.length(); i++) {
						// A missing field throws out of the loop, but result is already 1, so the
						// items read so far are still shown.
						JSONObject wallpaperObj = wallpaperArray.getJSONObject(i);
						String wallpaperId = wallpaperObj.getString("wallpaper_id");
						String urlF = wallpaperObj.getString("url_f");
						String urlS = wallpaperObj.getString("url_s");
						HashMap<String, String> wallpaper = new HashMap<>();
						wallpaper.put("wallpaperId", wallpaperId);
						wallpaper.put("urlF", urlF);
						wallpaper.put("urlS", urlS);

						wallpapers.add(wallpaper);
					}
				}
			} catch (JSONException | UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
			return null;
		}

		// DISPLAY WALLPAPERS
		protected void onPostExecute(String file_url) {

			// On failure a message shows and the loading dots keep animating. On success, setting
			// loaded stops the dot runnable from reposting.
			if (result == 1) {
				loaded = true;
				// REMOVE LOADING
				if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
					findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
				}

				// Check if the adapter has been created yet
				if (wallpaperAdapter == null) {
					// CREATE THE ADAPTER AND SET IT FOR THE GRID VIEW
					wallpaperAdapter = new RecentWallpaperAdapter(Recent.this, wallpapers);
					gridView.setAdapter(wallpaperAdapter);
				} else {
					// APPEND WALLPAPERS AT THE END OF THE GRID VIEW
					wallpaperAdapter.appendWallpapers(wallpapers);
				}

			} else {
				Toast.makeText(getApplicationContext(), "Could not load wallpapers.", Toast.LENGTH_SHORT).show();
			}

		}
	}

	// CREATE SUBSEQUENT WALLPAPER GRIDS
	public class RecentWallpaperAdapter extends BaseAdapter {

		Activity activity;
		/**
		 * Backed directly by the list passed in. appendWallpapers grows that same list and
		 * refreshes the grid.
		 */
		public ArrayList<HashMap<String, String>> wallpapers;

		public RecentWallpaperAdapter(Activity act, ArrayList<HashMap<String, String>> wallp) {
			activity = act;
			wallpapers = wallp;
		}

		public void appendWallpapers(ArrayList<HashMap<String, String>> wallp) {

			// Initialize the wallpaper array if necessary
			if(wallpapers == null) {
				wallpapers = new ArrayList<>();
			}

			// ADD THE WALLPAPERS TO THE MAIN ARRAY
			wallpapers.addAll(wallp);

			// NOTIFY IF ANYTHING HAPPENED
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return wallpapers.size();
		}

		@Override
		public Object getItem(int position) {
			return wallpapers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so only positions tell items apart.
			return 0;
		}

		/**
		 * Rows are recycled through convertView. The image, text and click listener are rebound on
		 * every call so recycled rows match their new position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = activity.getLayoutInflater();

			RecentViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.single_wallpaper, null);
				holder = new RecentViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.imageView);
				holder.wallpaperIdText = (TextView) convertView.findViewById(R.id.textViewWallpaperId);
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}

			// The grid loads the small image (urlS). Picasso cancels an earlier request on the
			// same ImageView, so recycled rows do not show older thumbnails.
			Picasso.with(getApplicationContext()).load(wallpapers.get(position).get("urlS")).placeholder(R.drawable.placeholder).into(holder.image);
			holder.wallpaperIdText.setText(wallpapers.get(position).get("wallpaperId"));

			// OPEN WALLPAPER ON CLICK
			holder.image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the full-size image (urlF), passed under the key "url".
					Intent intent = new Intent(getApplicationContext(), Wallpaper.class);
					intent.putExtra("wallpaperId", wallpapers.get(position).get("wallpaperId"));
					intent.putExtra("url", wallpapers.get(position).get("urlF"));
					startActivity(intent);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
			});

			return convertView;
		}

		/* *************************************
		 * 		We create a class to keep holder images and text
		 * 
		 * Creating a ViewHolder saves us some time. When the view is scrolled, 
		 * the system reuses that view with our holder, and therefore rather 
		 * than finding the image view and the text view again, we can just get 
		 * it directly from the Holder. 
		 * 
		 ************************************* */
		private class RecentViewHolder {
			ImageView image;
			TextView wallpaperIdText;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent);

		adView = (AdView) findViewById(R.id.adView);
		adView.setAdListener(new RecentAdListener(this));
		adView.loadAd();

		// SHOW THE APPS SECTION IF ENABLED BY THE SERVER
		if (MainActivity.showAppsSection == 1 || MainActivity.showRecentApps == 1) {
			// Either flag shows the section. Both come from MainActivity's first page and are 0 if
			// it has not loaded in this process.
			if (findViewById(R.id.linearLayoutApps).getVisibility() == View.GONE) {
				findViewById(R.id.linearLayoutApps).setVisibility(View.VISIBLE);
			}
		}

		// FIND ALL VIEWS
		categoriesButton = (Button) findViewById(R.id.buttonCategories);
		popularButton = (Button) findViewById(R.id.buttonPopular);
		recentButton = (Button) findViewById(R.id.buttonRecent);
		appsButton = (Button) findViewById(R.id.buttonApps);
		likesButton = (ImageButton) findViewById(R.id.imageButtonLikes);
		final TextView topText = (TextView) findViewById(R.id.textViewTop);
		final TextView loadingText1 = (TextView) findViewById(R.id.textViewLoading1);
		final TextView loadingText2 = (TextView) findViewById(R.id.textViewLoading2);
		final TextView loadingText3 = (TextView) findViewById(R.id.textViewLoading3);
		final TextView loadingText4 = (TextView) findViewById(R.id.textViewLoading4);
		gridView = (GridView) findViewById(R.id.gridView);

		// SET THE IMAGE WIDTH TO BE HALF OF THE SCREEN
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		final float scale = getResources().getDisplayMetrics().density;
		// 1 dp in pixels, rounded. For example, density 3.0 gives (int)(3.5) = 3.
		int gridElementSpacing = (int) (1 * scale + 0.5f);
		// Integer division happens before Math.round. For example, 1080 px at density 3.0 gives
		// 540 - 3 = 537 per column.
		int imageWidth = Math.round(displaymetrics.widthPixels / 2) - gridElementSpacing;
		gridView.setColumnWidth(imageWidth);

		Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
		categoriesButton.setTypeface(typeFace);
		popularButton.setTypeface(typeFace);
		recentButton.setTypeface(typeFace);
		appsButton.setTypeface(typeFace);
		topText.setTypeface(typeFace);
		loadingText1.setTypeface(typeFace);
		loadingText2.setTypeface(typeFace);
		loadingText3.setTypeface(typeFace);
		loadingText4.setTypeface(typeFace);

		final Handler handlerLoading = new Handler();
		// Every 400 ms, step 0 clears all four dots and steps 1 to 4 fill one more each, then the
		// count wraps. It stops once loaded is true or the screen is finishing.
		handlerLoading.postDelayed(new Runnable() {
			public void run() {

				if (!loaded && !isFinishing()) {
					if (dotStep == 0) {
						loadingText1.setText("");
						loadingText2.setText("");
						loadingText3.setText("");
						loadingText4.setText("");
					} else if (dotStep == 1) {
						loadingText1.setText("•");
					} else if (dotStep == 2) {
						loadingText2.setText("•");
					} else if (dotStep == 3) {
						loadingText3.setText("•");
					} else if (dotStep == 4) {
						loadingText4.setText("•");
					}

					dotStep = dotStep + 1;
					if (dotStep > 4) {
						dotStep = 0;
					}

					handlerLoading.postDelayed(this, 400);
				}
			}
		}, 400);

		// GET USER ID
		SharedPreferences sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		userId = sharedPreferences.getString("u", "");

		// CHECK IF DEVICE IS ONLINE. IF IT IS, RUN THE ASYNC TASK. IF IT IS NOT, DISPLAY A MESSAGE.
		if (isOnline()) {
			// When offline, only a toast is shown. Nothing retries, and the dots keep running.
			new RecentLoadTask().execute();
		} else {
			Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
		}

		categoriesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Categories WALLPAPERS
				Intent intent = new Intent(getApplicationContext(), Categories.class);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				// finish() keeps only one top-level screen on the back stack. Likes does not
				// finish, so Back returns here.
				finish();
			}
		});
		popularButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// POPULAR WALLPAPERS
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				finish();
			}
		});
		appsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// APPS BUTTON
				Intent intent = new Intent(getApplicationContext(), Apps.class);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				finish();
			}
		});
		likesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// LIKES BUTTON
				Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
				likesButton.startAnimation(an);
				Intent intent = new Intent(getApplicationContext(), Likes.class);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});

		// SCROLL LISTENER FOR GRID VIEW
		gridView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onScrolled(int page, int totalItemsCount) {
				// Stored before execute because the new task reads pageNumber on its worker
				// thread.
				pageNumber = page;
				new RecentLoadTask().execute();
			}
		});

	}
}
