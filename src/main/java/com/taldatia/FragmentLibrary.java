/*
 * Shows downloaded and in-progress videos in a grid and lets the user play, share or delete them.
 * onCreateView loads the list from DataHelper on a background thread, builds the adapter there,
 * and posts it to the grid on the main thread. While the fragment is resumed, a local broadcast
 * receiver updates the shared videos list: a progress broadcast inserts or replaces one entry by
 * id, and a finish broadcast reloads the whole list from the database. Each row view carries its
 * Video as a tag, which the click and context-menu handlers read back from the clicked view's
 * parent.
 */
package com.taldatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldatia.database.DataHelper;
import com.taldatia.entity.Network;
import com.taldatia.entity.Video;
import com.renberia.R;

import java.io.File;
import java.util.ArrayList;

public class FragmentLibrary extends Fragment implements View.OnClickListener {
	public DataHelper dataHelper;
	public GridView videoList;
	/**
	 * Holds the item the context menu was opened on, because onContextItemSelected receives only
	 * the menu item and must read the video from here.
	 */
	public Video video;

	/**
	 * The same list object the adapter holds: addVideo changes it in place so the adapter sees the
	 * change, while refresh and deleteVideo replace both this field and the adapter's list
	 * together.
	 */
	public ArrayList<Video> videos;
    public VideoListAdapter adapter;

    BroadcastReceiver receiver = new BroadcastReceiver() {
    	  @Override
    	  public void onReceive(Context context, Intent intent) {
    		    String action = intent.getAction();
    		    // Until the loader thread has set the list and its adapter, there is nothing to update.
    		    if (adapter == null) return;
    		    // The extra is read for every action, but only the progress branch uses it; a
    		    // NOT_FOUND broadcast matches neither branch and changes nothing.
    		    Video video = (Video)intent.getSerializableExtra("video");
    		    if (action.equals("com.taldatia.download.FINISH")) {
    		    	refresh();
    		    } else if (action.equals("com.taldatia.download.PROGRESS")) {
    		    	addVideo(video);
    		    }
    	  }
    	};
    /**
     * While true, addVideo drops the incoming update instead of queueing it.
     */
    boolean addLocked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_library, container, false);
        videoList = (GridView) rootView.findViewById(R.id.videoList);

        // The database query runs off the main thread; dataHelper, videos and adapter are assigned
        // from this thread, and the receiver ignores broadcasts until adapter is set.
        Thread t = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			dataHelper = new DataHelper(getActivity());
    	    	videos = dataHelper.getDownloadedVideos();
    	    	adapter = new VideoListAdapter(videos);
    	    	// Views are touched on the main thread only.
    	    	videoList.post(new Runnable() {
    	    		@Override
    	    		public void run() {
    	    			videoList.setAdapter(adapter);
    	    		}
    	    	});
    		}
    	});
    	t.start();

        return rootView;
    }


    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Context menus are registered on the thumbnail, and the thumbnail's parent is the row
		// view that getView tagged with its Video, so the tag recovers the long-pressed item.
		video = (Video) ((View) v.getParent()).getTag();
		Log.d("Video",video.getId() + "");
		// The menu item ids reuse string resource ids, so onContextItemSelected switches on the
		// same constants.
		menu.add(0, R.string.menu_opt_play, 0, getString(R.string.menu_opt_play));
        menu.add(0, R.string.menu_opt_share, 0, getString(R.string.menu_opt_share));
		menu.add(0, R.string.menu_opt_delete, 0, getString(R.string.menu_opt_delete));
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case R.string.menu_opt_delete:
			deleteVideo(video);
			break;

		case R.string.menu_opt_share:
			shareVideo(video);
			break;
		case R.string.menu_opt_play:
			playVideo(video);
			break;
		default:
			break;
		}
		// True is returned for every item, including unknown ids, so every selection counts as
		// handled here.
		return true;
	}


	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taldatia.download.PROGRESS");
		filter.addAction("com.taldatia.download.FINISH");
		filter.addAction("com.taldatia.download.NOT_FOUND");
		// Only this app's own download broadcasts reach the list.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume; progress broadcasts sent while paused never reach
		// this fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

    /**
     * Runs on the main thread from the receiver. A linear scan finds the entry with the same id,
     * keeping the last match. Example: with ids [7, 5], a progress update for 5 replaces index 1,
     * while one for 9 is inserted at index 0, giving [9, 7, 5].
     */
    public void addVideo(Video video) {
    	if (!addLocked) {
    		addLocked = true;
        	int pos = -1;
        	for(int i = 0; i < videos.size(); i++) {
        		Video v = videos.get(i);
        		if (video.getId() == v.getId()) {
        			pos = i;
        		}
        	}
        	if (pos == -1) {
        		videos.add(0, video);
        	} else {
        		videos.set(pos, video);
        	}
        	adapter.notifyDataSetChanged();
        	addLocked = false;
    	}
    }

    /**
     * Replaces the list with a fresh database query and hands the new object to the adapter, so
     * later addVideo calls change the new list.
     */
    public void refresh() {
    	videos = dataHelper.getDownloadedVideos();
    	Log.d("Videos Size 4",videos.size()+"");
    	adapter.setList(videos);
    	adapter.notifyDataSetChanged();
    }

    /**
     * Keeps a reference to the list it is given rather than a copy, so changes made through the
     * fragment's videos field show up after notifyDataSetChanged.
     */
    public class VideoListAdapter extends BaseAdapter implements View.OnClickListener {
    	private ArrayList<Video> list;

    	public VideoListAdapter (ArrayList<Video> list) {
    		setList(list);
    	}

    	@Override
    	public int getCount() {
    		return list.size();
    	}

    	@Override
    	public Video getItem(int position) {
    		return list.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		// The id is the position, so ids shift whenever addVideo inserts at the front.
    		return position;
    	}

    	public void setList(ArrayList<Video> list) {
    		this.list = list;
    		Log.d("REFRESH",list.size() + "");
    	}


    	class ViewHolder {
        	TextView statusDownload;
        	TextView videoDuration;
        	TextView networkDownload;
        	ImageButton btShare;
        	ImageView networkIcon;
        	ImageView videoThumbnail;
        	ProgressBar progressDownload;
        }

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// A new row is inflated on every call, so no state from a previously shown row carries
    		// over, and the holder is used only within this call.
    		ViewHolder  holder = new ViewHolder();
    		convertView = getActivity().getLayoutInflater().inflate(R.layout.video_item, parent, false);
    		Video video = getItem(position);
    		holder.btShare = (ImageButton) convertView.findViewById(R.id.btShare);
    		holder.networkIcon = (ImageView) convertView.findViewById(R.id.networkIcon);
    		holder.videoThumbnail = (ImageView) convertView.findViewById(R.id.galeryThumbnail);
    		holder.progressDownload = (ProgressBar) convertView.findViewById(R.id.progressDownload);
    		holder.statusDownload = (TextView) convertView.findViewById(R.id.statusDownload);
    		holder.networkDownload = (TextView) convertView.findViewById(R.id.networkDownload);
    		holder.videoDuration = (TextView) convertView.findViewById(R.id.videoDuration);

    		// The network is resolved from the video's stored network value for each bind to
    		// choose the row icon.
    		Network network = Network.getNetwork(video.getNetwork(), getActivity());
    		int icon = network.getResourceIcon(getActivity());
    		holder.networkIcon.setImageResource(icon);
    		holder.videoDuration.setVisibility(View.GONE);
    		// Completed videos show their thumbnail; incomplete ones hide the thumbnail and share
    		// button and show the progress bar, network name and status text instead.
    		if (video.isCompleted()) {
    			holder.videoThumbnail = (ImageView) convertView.findViewById(R.id.galeryThumbnail);
    			holder.videoThumbnail.setImageBitmap(video.getThumbnail());
    		} else {
    			holder.videoThumbnail.setVisibility(View.GONE);
    			holder.btShare.setVisibility(View.GONE);
    	    	holder.videoDuration.setVisibility(View.GONE);
    			holder.progressDownload.setProgress(video.getProgress());
    			holder.networkDownload.setText(network.getName());
    			holder.statusDownload.setText(video.getStatusString());
    			holder.progressDownload.setVisibility(View.VISIBLE);
    			holder.networkDownload.setVisibility(View.VISIBLE);
    			holder.statusDownload.setVisibility(View.VISIBLE);
    		}
    		// The tag sits on the row root, and onClick and onCreateContextMenu read it through
    		// getParent of the thumbnail or share button, so both must stay direct children of the
    		// root in video_item.
    		convertView.setTag(video);
    		holder.btShare.setOnClickListener(this);
    		holder.videoThumbnail.setOnClickListener(this);
    		registerForContextMenu(holder.videoThumbnail);
    		convertView.setLongClickable(true);


    		return convertView;
    	}

    	@Override
    	public void onClick(View v) {
    		// Dispatch is by view id, so the thumbnail plays the video and the share button shares
    		// it; any other view does nothing.
    		Video video = (Video) (((View) v.getParent()).getTag());
    		switch(v.getId()) {
    		case R.id.galeryThumbnail:
    			playVideo(video);
    			break;
    		case R.id.btShare:
    			shareVideo(video);
    			break;
    		default:
    			break;
    		}
    	}
    }

    @Override
	public void onClick(View v) {

	}

    /**
     * Builds a file Uri from the stored path and lets the user pick the receiving app from a
     * chooser titled by a string resource.
     */
    public void shareVideo (Video video) {
    	Intent share = new Intent(Intent.ACTION_SEND);
    	share.setType("video/*");
    	share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(video.getFilePath())));
    	share.putExtra(Intent.EXTRA_SUBJECT, "");

    	String caption = getResources().getString(R.string.share_with_caption);

    	startActivity(Intent.createChooser(share, caption));
    }

    /**
     * The Video travels as a serializable extra under the key "video".
     */
    public void playVideo (Video video) {
    	Intent intent = new Intent(getActivity(), PlayerActivity.class);
    	intent.putExtra("video", video);
    	startActivity(intent);
    }

    /**
     * The database row is removed and the list reloaded whether or not the file deletion succeeds,
     * because any exception from deleting the file is caught and dropped.
     */
    public void deleteVideo (Video video) {
    	try {
    		File file = new File(video.getFilePath());
    		file.delete();
    	} catch (Exception ex) {

    	}
    	dataHelper.deleteVideo(video);
    	videos = dataHelper.getDownloadedVideos();
    	Log.d("Videos Size 4",videos.size()+"");
    	adapter.setList(videos);
    	adapter.notifyDataSetChanged();
    }

}
