/*
 * Shows the details of one content item picked by list position: a JSON feed is downloaded off the
 * main thread, each entry of its "items" array becomes a map, and the entry at the position passed
 * in the launching Intent fills the description, phone and website texts, an image grid and a map
 * marker. Control runs from onCreate, which starts DownloadTask, to doInBackground and downloadUrl
 * for the raw text, then to onPostExecute on the main thread, which parses it and calls loadItems.
 * loadItems stores the item's fields in activity state before calling setUpMapIfNeeded, so the map
 * reads coordinates that are already set. onStop cancels a task that is still running.
 */
package com.zenmebex.ar.nst;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zenmebex.ar.nst.util.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArDetailsTabActivity extends FragmentActivity {

    private static final String URL = "http://content.example/ar_contents.json";
    private final String HOST_URL = "http://content.example";

    private ViewSwitcher switcher;
    /**
     * Stays -1 when the Intent has no extras, which makes loadItems return without filling any
     * view; if extras exist but lack the key, getInt yields 0, the first item.
     */
    private int itemPosition = -1;
    private String arItemDescription = "";
    private String arItemUrl = "";
    private String arItemPhone = "";
    private String arItemLat = "";
    private String arItemLng = "";

    private GoogleMap mMap;
    private Marker markerEvent;
    private LatLng coordinate;
    private Context context;
    private DownloadTask downloadTask;

    /**
     * Replaced by the parsed list in onPostExecute; positions in it follow the order of the feed's
     * "items" array.
     */
    ArrayList<HashMap<String,Object>> arrayList = new ArrayList<HashMap<String, Object>>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("");

        // The application context outlives this activity; it is handed to ImageAdapter and its
        // ImageLoader.
        context = getApplicationContext();
        setContentView(R.layout.ar_details_layout);

        switcher = (ViewSwitcher) findViewById(R.id.ar_details_view_switcher);
        Button imagesBtn = (Button) findViewById(R.id.ar_details_images_btn);
        Button infoBtn = (Button) findViewById(R.id.ar_details_info_btn);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            itemPosition = extras.getInt("itemPosition");
        }

        imagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons step the switcher forward and back between its two child panes;
                // with two children, showNext from the second pane wraps to the first.
                switcher.showNext();
            }
        });

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.showPrevious();
            }
        });

        downloadTask = new DownloadTask();
        // The download starts on each onCreate, so a recreated activity fetches the feed again.
        downloadTask.execute(new String[]{URL});

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled as Back, so it finishes this screen and returns to whatever launched it.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Only a task in RUNNING state is cancelled; once cancelled, AsyncTask skips
        // onPostExecute, so loadItems never touches views of a stopped activity.
        super.onStop();

        //Stop AsyncTask Thread
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Fetches the feed text in doInBackground and hands it to onPostExecute, which runs on the
     * main thread where views may be changed; a null result means the download failed.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        JSONArray jArray;
        JSONObject jObject;

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... url) {
            //download and parse JSON in background thread
            String data = null;

            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }

            return data;
        }

        /** A method to download json data from url */
        private String downloadUrl(String strUrl) throws IOException {
            String data = null;
            InputStream iStream = null;
            try {
                URL url = new URL(strUrl);
                //Creating an http connection to communicate with url
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                //Setting timeout to exception
                urlConnection.setReadTimeout(10000);
                // Both limits are 10000 ms, so a stalled connect or read fails after 10 seconds,
                // is caught below, and yields a null result.
                urlConnection.setConnectTimeout(10000);
                //Connecting to url
                urlConnection.connect();
                //Reading data from url
                iStream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader( new InputStreamReader(iStream));
                StringBuffer sb = new StringBuffer();
                String line;
                // readLine drops line breaks; JSON treats them as whitespace, so joining lines
                // without them does not change how the text parses.
                while( ( line = br.readLine()) != null)  {
                    //Read and store the result line by line then return the data
                    sb.append(line);
                }
                data = sb.toString();
                br.close();
            } catch(Exception e) {
                // Any failure here, including a bad URL, timeout or HTTP error stream, is logged
                // and leaves data null; only an IOException from the close in finally reaches the
                // caller, where doInBackground catches it.
                Log.d("Exception while downloading url", e.toString());
            } finally {
                if (iStream != null) {
                    iStream.close();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // Null covers every download failure, not only a missing network, yet each one shows
            // the same toast.
            if (result != null) {
                try {
                    //Extract data from json and stored into ArrayList as class objects
                    jObject = new JSONObject(result);
                    // If the text is not JSON or lacks an "items" array, the JSONException is
                    // printed and the screen stays empty.
                    jArray = jObject.getJSONArray("items");
                    arrayList = getArItems(jArray);
                    loadItems(arrayList);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(ArDetailsTabActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds one map per array entry in the same order, so an Intent position indexes the same
     * entry the feed lists at that index.
     */
    private ArrayList<HashMap<String, Object>> getArItems(JSONArray jArray) {
        ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> hm;
        for(int i = 0; i < jArray.length(); i++){
            try {
                //Call getPost method for getting the values from JSONArray
                hm = getPost((JSONObject) jArray.get(i));
                //Add the item map to ArrayList
                itemList.add(hm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

    //Retrieve the values from JSONObject
    private HashMap<String, Object> getPost(JSONObject jObject) {
        HashMap<String, Object> hashmap = new HashMap<String, Object>();

        String arItemId = "";
        String arItemType = "";
        String arItemMarker = "";
        String arItemData = "";
        String arItemDescription = "";
        String arItemUrl = "";
        String arItemPhone = "";
        String arItemLat = "";
        String arItemLng = "";
        JSONArray arItemImagesJArray = null;
        String arItemCos = "";

        // Every lookup runs before the first put, so a single missing key or wrong-typed value
        // (for example "images" not being an array) leaves the whole map empty. getString turns
        // numbers into text, so a numeric lat of 12.5 is stored as "12.5".
        try {
            arItemId = jObject.getString("id");
            arItemType = jObject.getString("content_type");
            arItemMarker = jObject.getString("marker");
            arItemData = jObject.getString("ar_data");
            arItemDescription = jObject.getString("description");
            arItemUrl = jObject.getString("url");
            arItemPhone = jObject.getString("phone_no");
            arItemLat = jObject.getString("lat");
            arItemLng = jObject.getString("lng");
            arItemImagesJArray = jObject.getJSONArray("images");
            arItemCos = jObject.getString("cos");

            hashmap.put("arItemId", arItemId);
            hashmap.put("arItemType", arItemType);
            hashmap.put("arItemMarker", arItemMarker);
            hashmap.put("arItemData", arItemData);
            hashmap.put("arItemDescription", arItemDescription);
            hashmap.put("arItemUrl", arItemUrl);
            hashmap.put("arItemPhone", arItemPhone);
            hashmap.put("arItemLat", arItemLat);
            hashmap.put("arItemLng", arItemLng);
            hashmap.put("arItemImagesJArray", arItemImagesJArray);
            hashmap.put("arItemCos", arItemCos);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hashmap;
    }

    private void loadItems(ArrayList<HashMap<String, Object>> arrayList) {
        // Guards against the -1 default and positions beyond the parsed list, for example position
        // 5 when only 3 items arrived.
        if (itemPosition < 0 || itemPosition >= arrayList.size()) {
            return;
        }
        HashMap<String, Object> hm = arrayList.get(itemPosition);

        // Declared final because the grid click listener below captures it and passes the same
        // list on to the fullscreen gallery.
        final ArrayList<String> arItemImagesArray = new ArrayList<String>(); //for image gallery

        arItemDescription = (String) hm.get("arItemDescription");
        arItemUrl = (String) hm.get("arItemUrl");
        arItemPhone = (String) hm.get("arItemPhone");
        arItemLat = (String) hm.get("arItemLat");
        arItemLng = (String) hm.get("arItemLng");
        // An empty map from getPost gives null here, which skips the loop and leaves the gallery
        // empty.
        JSONArray arItemImagesJArray = (JSONArray) hm.get("arItemImagesJArray");

        if (arItemImagesJArray != null) {
            for(int i = 0; i < arItemImagesJArray.length(); i++) {
                try {
                    arItemImagesArray.add(HOST_URL+arItemImagesJArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        TextView descriptionTv = (TextView) findViewById(R.id.ar_details_description_tv);
        TextView phoneTv = (TextView) findViewById(R.id.ar_details_phone_tv);
        TextView websiteTv = (TextView) findViewById(R.id.ar_details_url_tv);
        GridView gridView = (GridView) findViewById(R.id.gallery_gv);

        descriptionTv.setText(arItemDescription);
        phoneTv.setText(arItemPhone);
        websiteTv.setText(arItemUrl);

        ImageAdapter adapter = new ImageAdapter(arItemImagesArray, context);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped index and the full url list let the fullscreen gallery open at the
                // same image and page through the rest.
                Intent intent = new Intent(getApplicationContext(), GalleryFullscreenActivity.class);
                intent.putExtra("id",position);
                intent.putStringArrayListExtra("postImageUrlArray", arItemImagesArray);
                startActivity(intent);
            }
        });
        // Runs last so setUpMap sees the arItemLat and arItemLng values assigned above.
        setUpMapIfNeeded();
    }

    //Grid adapter that loads the images with ImageLoader
    public class ImageAdapter extends BaseAdapter {
        /**
         * Holds the absolute image urls shown in the grid, one cell per url, and an ImageLoader
         * created once per adapter.
         */
        private Context context;
        private ArrayList<String> data;
        private ImageLoader imageLoader;


        public Integer[] mThumbIds = {
                R.drawable.ic_launcher
        };

        /**
         * Private, yet reachable from loadItems because the outer class may use an inner class's
         * private members.
         */
        private ImageAdapter (ArrayList<String> imageUrls, Context ctx) {
            context = ctx;
            data = imageUrls;
            imageLoader = new ImageLoader(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.transparent57);
                // Each cell is 240 by 240 pixels; the 8 pixel padding on every side leaves 224 by
                // 224 for the stretched bitmap.
                imageView.setLayoutParams(new AbsListView.LayoutParams(240, 240));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            // The url this view shows now, so a load for an earlier position is dropped
            imageView.setTag(data.get(position));
            // A new thread per getView call keeps the possibly slow getBitmap off the main thread;
            // the result is posted back to the view because only the main thread may change it.
            new Thread(new Runnable() {
                public void run() {
                    final Bitmap b = imageLoader.getBitmap(data.get(position));
                    imageView.post(new Runnable() {
                        public void run() {
                            // A recycled view now tagged with another url fails this check, so a
                            // late bitmap for a position that scrolled away is discarded.
                            if (data.get(position).equals(imageView.getTag())) {
                                imageView.setImageBitmap(b);
                            }
                        }
                    });
                }
            }).start();

            return imageView;
        }
    }

    /**
     * Only the first call with a map available configures it; if getMap returns null, mMap stays
     * null and a later call tries again.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                    R.id.ar_details_map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        //disable zoom controls
        mMap.getUiSettings().setZoomControlsEnabled(false);
        try {
            coordinate = new LatLng(Double.parseDouble(arItemLat), Double.parseDouble(arItemLng));
            // Zoom level 12 centres the camera on the item's coordinates with the marker in the
            // middle.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 12));
            markerEvent = mMap.addMarker(new MarkerOptions().position(coordinate));
        } catch (Exception e) {
            // A parse failure, for example a null lat from an empty item map or text like "n/a",
            // falls back to latitude 0, longitude 0 so the map still gets a camera position and a
            // marker.
            coordinate = new LatLng(0, 0);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 12));
            markerEvent = mMap.addMarker(new MarkerOptions().position(coordinate));
        }
    }
}
