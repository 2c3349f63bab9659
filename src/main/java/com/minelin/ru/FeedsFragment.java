package com.minelin.ru;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedsFragment extends Fragment
{
	private static Cursor  feeds = null;
	private RecyclerView mRecycleView;
	private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
	private static View  root_view = null;
	private static boolean isTestDriveMode = false;
	private static UpdateRSSThread updateRSSTask;
	private static Notification notification = null;
	public static NotificationManager notificationManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
		
		notification = new QutoTools.QutoNotificationBuilder(getActivity()).setIcon(R.drawable.ic_stat_downloadicon).setIntent(contentIntent).setTitle(R.string.updating_pending).build();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		Date d;
		boolean isUpdated;
		
		try{
			d = QutoTools.GetFeedsLastCheck(getActivity().getApplicationContext());
		}catch(Exception e){ return; }
		
		isUpdated = ((QutoApplication)getActivity().getApplication()).isNewsUpdate();
		
		if(((d == null && !isUpdated) || (d != null && !QutoTools.isToday(d) && !isUpdated)))
		{
			updateRSSTask = new UpdateRSSThread(getActivity());
			updateRSSTask.Run();
		} 
	}	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		MainActivity.getTabWidget().setVisibility(View.VISIBLE);
		MainActivity.getTopPanel().setVisibility(View.GONE); MainActivity.getCustomPanel().setVisibility(View.VISIBLE);
		MainActivity.getCustomPanel().findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.VISIBLE);
		MainActivity.getCustomPanel().findViewById(R.id.web_layout_top_bar_button_reload).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if(!((QutoApplication)getActivity().getApplication()).isNewsUpdate()){ updateRSSTask = new UpdateRSSThread(getActivity()); updateRSSTask.Run(); } } });
		
		if(((QutoApplication)getActivity().getApplication()).isNewsUpdate())
		{
			MainActivity.SetButtonVisible(false);
			MainActivity.SetProgressVisible(true);
		}
			
		if (feeds != null) feeds.close();
		if (isTestDriveMode){ 
			feeds = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"title","_id", "enclosure_url", "time","isnew","link"}, "is_testdrive = 1", null, "time DESC LIMIT 20");
			((TextView)MainActivity.getCustomPanel().findViewById(R.id.header_title)).setText("Тест-драйвы");
		}
		else
		{
			feeds = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"title","_id", "enclosure_url", "time","isnew","link"}, "is_testdrive = 0", null, "time DESC LIMIT 20");
			((TextView)MainActivity.getCustomPanel().findViewById(R.id.header_title)).setText("Журнал");
		}
		
		root_view = inflater.inflate(R.layout.chronicle_layout, container, false);
	
		mRecycleView = (RecyclerView)root_view.findViewById(R.id.recycler_view);
		mRecycleView.setHasFixedSize(true);
		mRecycleView.setSelected(false);
		mRecycleView.setFocusable(false);
		mRecycleView.addItemDecoration(new QutoTools.SimpleDividerItemDecoration(getResources().getDrawable(R.drawable.gray_divider)));
		
		mLayoutManager = new LinearLayoutManager(getActivity());
	    mRecycleView.setLayoutManager(mLayoutManager);
		
		if(!isTestDriveMode) ((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0).setSelected(true);
		else ((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1).setSelected(true);
		
		((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if(isTestDriveMode)
				{
					isTestDriveMode = false;
					
					((TextView)MainActivity.getCustomPanel().findViewById(R.id.header_title)).setText("Журнал");
					if (feeds != null) feeds.close();
					feeds = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"title","_id", "enclosure_url", "time","isnew","link"}, "is_testdrive = 0", null, "time DESC LIMIT 20");
					
					v.setSelected(true);
					((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1).setSelected(false);
					
					mAdapter = new FeedsAdapter(R.layout.chronicle_row_layout);
					mRecycleView.setAdapter(mAdapter);
				}
			}
		});
		
		((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if(!isTestDriveMode)
				{
					isTestDriveMode = true;
					((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0).setSelected(false);
					v.setSelected(true);
					
					((TextView)MainActivity.getCustomPanel().findViewById(R.id.header_title)).setText("Тест-драйвы");
					if (feeds != null) feeds.close();
					feeds = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"title","_id", "enclosure_url", "time","isnew","link"}, "is_testdrive = 1", null, "time DESC LIMIT 20");
					
					mAdapter = new FeedsAdapter(R.layout.chronicle_row_layout);
					mRecycleView.setAdapter(mAdapter);
				}
			}
		});
						
		Cursor n = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"_id", "isnew"}, "is_testdrive = 0", null, "time DESC LIMIT 20");
		int unread = 0;
		
		if(n.getCount() > 0)
			for(int i = 0; i < n.getCount(); i++)
			{
				n.moveToPosition(i);
				if(n.getInt(1) == 1) unread++;
			}
		
		if(unread > 0) ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0)).setText("Журнал (" + unread + ")");
		else ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0)).setText("Журнал");
		
		n.close();
		
		Cursor n1 = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"_id", "isnew"}, "is_testdrive = 1", null, "time DESC LIMIT 20");
		int unread1 = 0;
		
		if(n1.getCount() > 0)
			for(int i = 0; i < n1.getCount(); i++)
			{
				n1.moveToPosition(i);
				if(n1.getInt(1) == 1) unread1++;
			}
		
		if(unread1 > 0) ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1)).setText("Тест-драйвы (" + unread1 + ")");	
		else ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1)).setText("Тест-драйвы");	
		
		n1.close();
		
		mAdapter = new FeedsAdapter(R.layout.chronicle_row_layout);
        mRecycleView.setAdapter(mAdapter);
		
		return root_view;
	}
	
	private void showAlertOnUpdate()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(getActivity()).setMessage("Не удалось установить соединение с сервером").setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				}).show();
			}
		});
	}
	
	public static void fetchImage(String iUrl, final ImageView iView,final ProgressBar progressBar)
	{
		if((iUrl == null) || (iView == null)) return;
		
		iView.setImageBitmap(null);
		progressBar.setVisibility(View.GONE);
		iView.setVisibility(View.VISIBLE);
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		imageLoader.loadImage(iUrl, new SimpleImageLoadingListener() { @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { iView.setImageBitmap(loadedImage); } });
	}
	
	private void updateReadedNewsCount(int id)
	{
		ContentValues cv;
		
		cv = new ContentValues();
		cv.put("isnew", 0);
		
		getActivity().getApplicationContext().getContentResolver().update(CatalogProvider.FEEDS, cv, "_id = " + id, null);
		Cursor n = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"_id", "isnew"}, "is_testdrive = 0", null, "time DESC LIMIT 20");
		int unread = 0;
		
		if(n.getCount() > 0)
			for(int i = 0; i < n.getCount(); i++)
			{
				n.moveToPosition(i);
				if(n.getInt(1) == 1) unread++;
			}
		
		n.close();
		
		if(unread > 0) ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0)).setText("Журнал (" + unread + ")");
		else ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0)).setText("Журнал");
		
		Cursor n1 = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"_id", "isnew"}, "is_testdrive = 1", null, "time DESC LIMIT 20");
		int unread1 = 0;
		
		if(n1.getCount() > 0)
			for(int i = 0; i < n1.getCount(); i++)
			{
				n1.moveToPosition(i);
				if(n1.getInt(1) == 1) unread1++;
			}
		
		if(unread1 > 0) ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1)).setText("Тест-драйвы (" + unread1 + ")");	
		else ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1)).setText("Тест-драйвы");
		
		if((unread+unread1)>0){ ((MainActivity)getActivity()).mTabManager.setFeedTitle("Журнал (" + String.valueOf(unread+unread1)+")");		}
		else ((MainActivity)getActivity()).mTabManager.setFeedTitle("Журнал");
		
		n1.close();
		
		if (feeds != null) feeds.close();
		if (isTestDriveMode) feeds = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"title","_id", "enclosure_url", "time","isnew","link"}, "is_testdrive = 1", null, "time DESC LIMIT 20");
		else feeds = getActivity().getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"title","_id", "enclosure_url", "time","isnew","link"}, "is_testdrive = 0", null, "time DESC LIMIT 20");
	}
	
	public class FeedsAdapter extends RecyclerView.Adapter<FeedsAdapter.ViewHolder>
	{
		private int resId = 0;
		
		public FeedsAdapter(int resId){ super(); this.resId = resId; }
	    
		public class ViewHolder extends RecyclerView.ViewHolder
		{
	    	public TextView mTitle;
	        public TextView mTime;
	        public ImageView mImage;
	        public ProgressBar mProgressBar;
	        public FrameLayout mSubprogress;
	        public LinearLayout mCaptionContainer;
	        
	        public ViewHolder (View view)
	        {
	            super(view);
	            mTitle = (TextView)view.findViewById(R.id.feed_title);
	            mTime = (TextView)view.findViewById(R.id.feed_time);
	            mSubprogress = (FrameLayout)view.findViewById(R.id.feed_logo_progress);
	            mImage = (ImageView)mSubprogress.findViewById(R.id.feed_image);
	            mProgressBar = (ProgressBar)mSubprogress.findViewById(R.id.progress);
	            mCaptionContainer = (LinearLayout)view.findViewById(R.id.caption_container);
	            itemView.setBackgroundColor(Color.WHITE);
	        }
	    }
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
		{
	        View v = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
	        v.setBackgroundColor(Color.WHITE);
	        ViewHolder vh = new ViewHolder(v);
	        return vh;
		}
	    
	    @Override
		public void onBindViewHolder(final ViewHolder holder, final int position)
	    {
	    	String text;
	    	feeds.moveToPosition(position);
	        
	    	text = feeds.getString(0);
	    	if(text.length() >= 70) text = text.substring(0, 70) + "...";
	        holder.mTitle.setText(Html.fromHtml(text, null, null));
	        
	        if(feeds.getInt(4) == 0) holder.mTitle.setTextColor(Color.GRAY);
	        else holder.mTitle.setTextColor(Color.BLACK);
	        
	        holder.mTime.setText(feeds.getString(3));
	        holder.mImage.setImageBitmap(null);
	        fetchImage(feeds.getString(2), holder.mImage, holder.mProgressBar);
	        
	        holder.itemView.setOnTouchListener(new View.OnTouchListener()
	        {
				@Override
				public boolean onTouch(View v, MotionEvent motionEvent)
				{
					String href;
					
					final TextView  title_color_app = (TextView)v.findViewById(R.id.feed_title);
					final TextView  time_color_app = (TextView)v.findViewById(R.id.feed_time);
					
					if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					{
						v.findViewById(R.id.caption_container).setBackgroundColor(Color.parseColor("#5f5f5f"));
						title_color_app.setTextColor(Color.parseColor("#ffffff"));
						time_color_app.setTextColor(Color.parseColor("#ffffff"));
						
					} else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
					{ 
						feeds.moveToPosition(position);
				    	Bundle  bundle = new Bundle();
				    	href = feeds.getString(5);
				    	
						if((href == null) || (href.length() == 0))
						{
							Toast.makeText(getActivity(), getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
							return true;
						}
						
						bundle.putString("href", href + "?noheader");
						if(isTestDriveMode) bundle.putString("title","Тест-драйвы");
				        else bundle.putString("title","Журнал");
				    	
				    	Intent  feedWebViewActivity = new Intent(getActivity(), FeedWebViewActivity.class);
				    	feedWebViewActivity.putExtras(bundle);
				    	getActivity().startActivity(feedWebViewActivity);
				    	
				    	updateReadedNewsCount(feeds.getInt(1));
				    	feeds.moveToPosition(position);
				    	
				    	if(feeds.getInt(4) == 0) title_color_app.setTextColor(Color.GRAY);
				        else title_color_app.setTextColor(Color.BLACK);
				    	
				    	time_color_app.setTextColor(Color.parseColor("#9c9c9c"));
				    	v.findViewById(R.id.caption_container).setBackgroundColor(Color.TRANSPARENT);
				    	
					} else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL)  { feeds.moveToPosition(position); v.findViewById(R.id.caption_container).setBackgroundColor(Color.TRANSPARENT);  if(feeds.getInt(4) == 0) title_color_app.setTextColor(Color.GRAY); else title_color_app.setTextColor(Color.BLACK); time_color_app.setTextColor(Color.parseColor("#9c9c9c")); }
					
					return true;
				}
	        });
	    }

	    @Override
		public int getItemCount()
	    {
	    	return ((FeedsFragment.feeds != null) ? FeedsFragment.feeds.getCount() : 0);
	    }
	}

	private class UpdateRSSThread
	{
		private Context  context = null;
		
		private Thread   thread = null;
		
		private Handler postExecuteHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					MainActivity.SetProgressVisible(false);
					MainActivity.SetButtonVisible(true);
				}catch(Exception e){}
				
				((QutoApplication)context.getApplicationContext()).finishNewsUpdating();
				
				if (feeds != null) feeds.close();
				if (isTestDriveMode) feeds = context.getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"title","_id", "enclosure_url", "time","isnew","link"}, "is_testdrive = 1", null, "time DESC LIMIT 20");
				else feeds = context.getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"title","_id", "enclosure_url", "time","isnew","link"}, "is_testdrive = 0", null, "time DESC LIMIT 20");
				
				try
				{  
					mAdapter = new FeedsAdapter(R.layout.chronicle_row_layout);
			        mRecycleView.setAdapter(mAdapter);
			        
			        int unread = 0;
			        
		    		Cursor n = context.getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"_id", "isnew"}, "is_testdrive = 0", null, "time DESC LIMIT 20");
		    		if(n.getCount() > 0)
		    			for(int i = 0; i < n.getCount(); i++)
		    			{
		    				n.moveToPosition(i);
		    				if(n.getInt(1) == 1) unread++;
		    			}
		    		
		    		if(unread > 0) ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0)).setText("Журнал (" + unread + ")");
		    		else ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(0)).setText("Журнал");
		    		
		    		n.close();
		    		
		    		int unread1 = 0;
		    		Cursor n1 = context.getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"_id", "isnew"}, "is_testdrive = 1", null, "time DESC LIMIT 20");
		    		if(n1.getCount() > 0)
		    			for(int i = 0; i < n1.getCount(); i++)
		    			{
		    				n1.moveToPosition(i);
		    				if(n1.getInt(1) == 1) unread1++;
		    			}
		    		
		    		if(unread1 > 0) ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1)).setText("Тест-драйвы (" + unread1 + ")");	
		    		else ((Button)((LinearLayout)((LinearLayout)root_view).getChildAt(0)).getChildAt(1)).setText("Тест-драйвы");	
		    		
		    		n1.close();
		    		
		    		if((unread+unread1)>0){ ((MainActivity)context).mTabManager.setFeedTitle("Журнал (" + String.valueOf(unread+unread1)+")");		}
		    		else ((MainActivity)context).mTabManager.setFeedTitle("Журнал");
				}
				catch(Exception e)
				{  
					int unread = 0;
			        
		    		Cursor n = context.getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String[] {"_id", "isnew"}, "is_testdrive = 0", null, "time DESC LIMIT 20");
		    		if(n.getCount() > 0)
		    			for(int i = 0; i < n.getCount(); i++)
		    			{
		    				n.moveToPosition(i);
		    				if(n.getInt(1) == 1) unread++;
		    			}
		    		
		    		n.close();
		    		
		    		int unread1 = 0;
		    		Cursor n1 = context.getContentResolver().query(CatalogProvider.FEEDS, new String[] {"_id", "isnew"}, "is_testdrive = 1", null, "time DESC LIMIT 20");
		    		if(n1.getCount() > 0)
		    			for(int i = 0; i < n1.getCount(); i++)
		    			{
		    				n1.moveToPosition(i);
		    				if(n1.getInt(1) == 1) unread1++;
		    			}
		    		
		    		n1.close();
		    		
		    		if((unread+unread1)>0){ ((MainActivity)context).mTabManager.setFeedTitle("Журнал (" + String.valueOf(unread+unread1)+")");		}
		    		else ((MainActivity)context).mTabManager.setFeedTitle("Журнал");
				}
				
				notificationManager.cancel(-16); QutoApplication.NewsAlreadyUpdated = true;
			}
		};
	
		UpdateRSSThread(Context c)
		{
			this.context = c;
		}

		private void onPreExecute()
		{
			MainActivity.SetProgressVisible(true);
			MainActivity.SetButtonVisible(false);
			
			// проверяем есть ли соединение с интернетом
			if (!SplashActivity.IsConnectedToNetwork(context))
			{
				Toast.makeText(context.getApplicationContext(), "Не удаётся установить соединение с сервером", Toast.LENGTH_LONG).show();
			}
						
			((QutoApplication)context.getApplicationContext()).NotifyNewsUpdating();
			notificationManager.notify(-16, notification);
		}
		
		private Handler progressChangedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				notification.contentView.setProgressBar(R.id.title_progress, 100, msg.arg1, false);
				notificationManager.notify(-16, notification);
			}
		};
		
		public void Run()
		{
			onPreExecute();
			
			thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					String  rss_url = "http://feeds.example/journal/rss/";
					
					// получаем фиды 1
					try
					{
						SimpleDateFormat sdf;
						Document doc1;
				    	DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
				    	DocumentBuilder docb1 = dbf1.newDocumentBuilder();
				    	
				    	URLConnection urlConnection = (new URL(rss_url).openConnection());
				    	InputStream is = null;
				    	   
	                    for (int count = 0; count < 3; count++)
	                    {
		                    try
		                    {
		                        is = urlConnection.getInputStream();
		                        break;
		                    }
		                    catch (Exception e)
		                    {
		                    }
	                    }
		                    
		                if (is == null)
		                {   
		                	postExecuteHandler.sendEmptyMessage(0);
		                    return;
		                }
			            
		                doc1 = docb1.parse(urlConnection.getInputStream());
		                is.close();
				    	
						doc1.getDocumentElement().normalize();
			
						// получаем список фидов
						NodeList feeds = doc1.getElementsByTagName("item");
						String title, link, enclosure_url, pub_Date;
						Node temp = null;
						NamedNodeMap map = null;
						
						int feeds_length = feeds.getLength();
						for (int i = 0; i < feeds_length; i++)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
							{
								temp = feeds.item(i).getFirstChild().getNextSibling();
								title = temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling().getNextSibling();
								if (temp.hasChildNodes())
									temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling().getNextSibling().getNextSibling().getNextSibling();
								link = temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling().getNextSibling();
								if (temp!=null && temp.getNodeName().contains("enclosure"))
								{
									map = temp.getAttributes();
									enclosure_url = map.getNamedItem("url").getNodeValue();
								}
								else enclosure_url = "";
								
								if (temp.getNodeName().contains("pubDate"))
									pub_Date = temp.getFirstChild().getNodeValue();
								else
									pub_Date = temp.getNextSibling().getNextSibling().getFirstChild().getNodeValue();
							}
							else
							{
								temp = feeds.item(i).getFirstChild().getNextSibling();
								title = temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling();
        						if (temp.hasChildNodes())
        							temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling().getNextSibling();
								link = temp.getFirstChild().getNodeValue();
        						temp = temp.getNextSibling();
        						if (temp!=null && temp.getNodeName().contains("enclosure"))
        						{
        							map = temp.getAttributes();
        							enclosure_url = map.getNamedItem("url").getNodeValue();
        						}
        						else enclosure_url = "";
        						
        						if (temp.getNodeName().contains("pubDate"))
									pub_Date = temp.getFirstChild().getNodeValue();
								else
									pub_Date = temp.getNextSibling().getFirstChild().getNodeValue();
							}
							
							int news_hash = link.hashCode();
							
							Cursor tmp_Cursor = context.getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String []{"hash"},
																							   null, null, null);
							boolean newsExists = false;
							for (int p = 0; p < tmp_Cursor.getCount(); p++)
							{
								tmp_Cursor.moveToPosition(p);
								if (tmp_Cursor.getInt(0) == news_hash)
								{ newsExists = true; break; }
							}
							
							if (newsExists)
								tmp_Cursor.close();
							else
							{
								tmp_Cursor.close();
								
								ContentValues cv = new ContentValues();
								cv.put("title", title);
								cv.put("hash", news_hash);
								cv.put("link", link);
								cv.put("enclosure_url", enclosure_url);
								if(rss_url.contains("testd")) cv.put("is_testdrive", 1);
								else cv.put("is_testdrive", 0);
								
								sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm");
					            TimeZone tz = TimeZone.getTimeZone("GMT+04:00");
					            sdf.setTimeZone(tz);
								Date date = new Date(pub_Date);
					            String dateFormat = sdf.format(date).replace("24:", "00:");
								
								cv.put("time", dateFormat);
								cv.put("isnew", 1);
								
								Message m = new Message();
								m.arg1 = (int)(i*100.0/feeds_length/2);
								progressChangedHandler.sendMessage(m);
								
								try
								{ context.getApplicationContext().getContentResolver().insert(CatalogProvider.FEEDS, cv); }
								catch(Exception e){}
							}
						}
					}
					catch (Exception e)
					{
						showAlertOnUpdate();						
					}
						
					// ==========получаем фиды 2===========================================
					try
					{
						//test drive
						rss_url = "http://feeds.example/journal/testdrive/rss/";
								
						Document doc1;
						 SimpleDateFormat sdf;
						DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
						DocumentBuilder docb1 = dbf1.newDocumentBuilder();
						URLConnection urlConnection = (new URL(rss_url).openConnection());
						InputStream is = null;
						
						for (int count = 0; count < 3; count++)
						{
							try
							{
								is = urlConnection.getInputStream();
								break;
							}
							catch (Exception e)
							{ continue; }
						}
                                        
						if (is == null)
						{   
								postExecuteHandler.sendEmptyMessage(0);
								return;
						}
				        
						doc1 = docb1.parse(urlConnection.getInputStream());
						is.close();
						    	
						doc1.getDocumentElement().normalize();
					
						// получаем список фидов
						NodeList feeds = doc1.getElementsByTagName("item");
						String title, link, enclosure_url, pub_Date;
						Node temp = null;
						NamedNodeMap map = null;
						
						int feeds_length = feeds.getLength();
						for (int i = 0; i < feeds_length; i++)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
							{
								temp = feeds.item(i).getFirstChild().getNextSibling();
								title = temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling().getNextSibling();
								if (temp.hasChildNodes())
									temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling().getNextSibling().getNextSibling().getNextSibling();
								link = temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling().getNextSibling();
								if (temp!=null && temp.getNodeName().contains("enclosure"))
								{
									map = temp.getAttributes();
									enclosure_url = map.getNamedItem("url").getNodeValue();
								}
								else enclosure_url = "";
								
								if (temp.getNodeName().contains("pubDate"))
									pub_Date = temp.getFirstChild().getNodeValue();
								else
									pub_Date = temp.getNextSibling().getNextSibling().getFirstChild().getNodeValue();
							}
							else
							{
								temp = feeds.item(i).getFirstChild().getNextSibling();
								title = temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling();
        						if (temp.hasChildNodes())
        							temp.getFirstChild().getNodeValue();
								temp = temp.getNextSibling().getNextSibling();
								link = temp.getFirstChild().getNodeValue();
        						temp = temp.getNextSibling();
        						if (temp!=null && temp.getNodeName().contains("enclosure"))
        						{
        							map = temp.getAttributes();
        							enclosure_url = map.getNamedItem("url").getNodeValue();
        						}
        						else enclosure_url = "";
        						
        						if (temp.getNodeName().contains("pubDate"))
									pub_Date = temp.getFirstChild().getNodeValue();
								else
									pub_Date = temp.getNextSibling().getFirstChild().getNodeValue();
							}
							
							int news_hash = link.hashCode();
							
							Cursor tmp_Cursor = context.getApplicationContext().getContentResolver().query(CatalogProvider.FEEDS, new String []{"hash"},
																							   null, null, null);
							boolean newsExists = false;
							for (int p = 0; p < tmp_Cursor.getCount(); p++)
							{
								tmp_Cursor.moveToPosition(p);
								if (news_hash == tmp_Cursor.getInt(0))
								{ newsExists = true; break; }
							}
							
							if (newsExists)
								tmp_Cursor.close();
							else
							{
								tmp_Cursor.close();
								
								ContentValues cv = new ContentValues();
								cv.put("title", title);
								cv.put("hash", news_hash);
								cv.put("link", link);
								cv.put("enclosure_url", enclosure_url);
								if(rss_url.contains("testd")) cv.put("is_testdrive", 1);
								else cv.put("is_testdrive", 0);
								
								sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm");
						        TimeZone tz = TimeZone.getTimeZone("GMT+04:00");
						        sdf.setTimeZone(tz);
								
								Date date = new Date(pub_Date);
						        String dateFormat = sdf.format(date).replace("24:", "00:");
								
								cv.put("time", dateFormat);
								cv.put("isnew", 1);
								
								try
								{ context.getApplicationContext().getContentResolver().insert(CatalogProvider.FEEDS, cv); }
								catch(Exception e)
								{ continue; }
								
								Message m = new Message();
								m.arg1 = (int)(50 + i*100.0/feeds_length/2);
								progressChangedHandler.sendMessage(m);
								
							}
						}
					}
					catch (Exception e)
					{
						showAlertOnUpdate();
					}

					postExecuteHandler.sendEmptyMessage(0);
				}
			});
		    
		    thread.start();
		}
	}
	
}
