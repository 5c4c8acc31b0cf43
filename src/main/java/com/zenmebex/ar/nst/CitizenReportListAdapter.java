/*
 * Binds a list of tweet records, each a map of strings, to the rows of a list view. getView reads
 * the record at the row's position and fills in the handle, text, a human-friendly date, the place
 * and the avatar. It then makes the last shortened t.co link in the text clickable. The inflater
 * is static, so each new adapter replaces the one all instances use.
 */
package com.zenmebex.ar.nst;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.ar.nst.util.DateParser;
import com.zenmebex.ar.nst.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CitizenReportListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	private Context context;

	public CitizenReportListAdapter(Context context, Activity a, ArrayList<HashMap<String, String>> d) {
		this.context = context;
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the record; use getArrayList to reach the map.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			// A recycled row is reused when one is passed in, which is why every field below is
			// set again on each call.
			vi = inflater.inflate(R.layout.citizen_report_lv_item, null);
		}
		TextView tweethandle = (TextView) vi
				.findViewById(R.id.tweet_tweethandle);
		TextView text        = (TextView) vi.findViewById(R.id.tweet_text); 
		TextView time        = (TextView) vi.findViewById(R.id.tweet_date);
		TextView state       = (TextView) vi.findViewById(R.id.tweet_location);
		ImageView avatar     = (ImageView) vi.findViewById(R.id.tweet_avatar);
		
		HashMap<String, String> tweet = data.get(position);
		
		
		/*For tweet message preparation*/
        String _tweetTime = tweet.get("created_at");
        String _tweetText = tweet.get("content");
        String _userName  = tweet.get("screen_name");
        String _placeName = tweet.get("place");
        String _tweetDate = DateParser.twitterHumanFriendlyDate(_tweetTime);
        String image_url  = tweet.get("profile_image_url");
        
		tweethandle.setText("@" + _userName);
		text.setText(_tweetText);
		time.setText(_tweetDate);
		state.setText(_placeName);
		imageLoader.DisplayImage(image_url, avatar);			
		
		
		//Check for URL's		
		if(_tweetText.contains("http://t.co"))
		{
			String url = "";
			if (_tweetText.lastIndexOf("http://t.co") + 22 >= 22 ) 
			{
				// The link is taken as the 22 characters from the last occurrence of the prefix.
				// For example, a link at index 100 gives substring(100, 122), but only when it
				// ends within 140 characters and within the text.
				if (_tweetText.lastIndexOf("http://t.co") + 22 <= 140
						&& _tweetText.lastIndexOf("http://t.co") + 22 <= _tweetText.length()) {
					url = _tweetText.substring(_tweetText.lastIndexOf("http://t.co"),
							_tweetText.lastIndexOf("http://t.co") + 22);
				}              	

				text.setText(_tweetText);

				// The url is quoted, so it is matched as plain text.
				Pattern p = Pattern.compile(Pattern.quote(url));
				// With an empty scheme, the matched text itself becomes the link target.
				Linkify.addLinks(text, p, "");
			}
		}

		return vi;
	}
	
    /**
     * Returns the adapter's own list rather than a copy, so changes to it appear when the rows are
     * redrawn.
     */
    public ArrayList<HashMap<String, String>> getArrayList(){
    	return this.data;
    }
}
