/*
 * Runs one ticket of twenty questions either as a timed exam or as a training session with hints
 * and a stopwatch. onCreate loads the ticket's questions from CatalogProvider into cursor and
 * builds the header view and the numbers bar. It then calls showQuestion for the first question
 * and starts a one-second Timer whose task posts the time to handler on the UI thread. Each tap on
 * an answer row in AnswersCursorAdapter writes the row position into selected and advances
 * current_Question, then either shows the next question or, after the twentieth, passes the ticket
 * number, mode and selected to ExamResultsActivity. fetchImage loads each question image on a
 * background thread and posts it back through a per-call Handler, and image_Url decides which
 * result is still current.
 */
package com.minelin.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ExamTicketActivity extends Activity {
	TextView ticket_view, timer_view;
	//index of the current question (number of questions answered so far)
	int current_Question;
	//number of ticket
	int ticket_Number = 0;
	/**
	 * One entry per question row in cursor, indexed by question position; it is sized in onCreate
	 * after the query and sent whole to ExamResultsActivity.
	 */
	int[] selected;
	//seconds left in exam mode (starts at 1200) or seconds elapsed in training mode (starts at 0)
	int time_Left = 1200;
	/**
	 * Questions of the current ticket, with columns in query order: 0 _id, 1 value, 2 image_url, 3
	 * hint, 4 right_answer. The hint button, showQuestion and the training colouring all read it
	 * by these indexes.
	 */
	Cursor cursor;
	/**
	 * Answers of the question on screen; showQuestion closes the previous one before replacing it.
	 */
	Cursor answers;
	//address of the image shown for the current question
	String image_Url;
	TextView question_View;
	ImageView image_View;
	ListView listView;
	ProgressBar progressBar;
	FrameLayout frameLayout;
	
	/**
	 * Created in onCreate on the UI thread, so ticks posted from the Timer thread update
	 * timer_view there.
	 */
	Handler handler;
	Timer timer;
	
	int phone_Width;

	/**
	 * Row of twenty number cells q1..q20, reached through getNumberField; it is null until
	 * onCreate finds it.
	 */
	private View numbers_Bar = null;

	// Training mode  
	public boolean is_Training = true;
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.exam_ticket_layout);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		phone_Width = dm.widthPixels;
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message message){

				// An empty message carries no "time" key, so getInt falls back to 0 and the
				// results branch runs; this is how the exam countdown signals the end. Example: t
				// = 605 gives 605/60 = 10 minutes and 605 - 600 = 5 seconds, padded to "10:05".
				int t = message.getData().getInt("time");
				
				Log.e("timer stops", "11");
				//Create an appearance of time counting
				if(t != 0){
					String temp = String.valueOf(t - (t/60)*60);
					if(temp.length()==1)
						temp = "0" + temp;
					String s = String.valueOf(t/60) + ":" + temp;
					timer_view.setText(s);
				} //If there is no time left then calculate results
				else{
					// Same extras as the last-answer path in AnswersCursorAdapter, so results open
					// with whatever answers were given, and unanswered entries still hold 100.
					Bundle bundle = new Bundle();
					bundle.putInt("ticket_number", ticket_Number);
					bundle.putBoolean("is_train", is_Training);
					bundle.putIntArray("answers", selected);
					Intent examResultsActivity = new Intent(getApplicationContext(), ExamResultsActivity.class);
					examResultsActivity.putExtras(bundle); 
					startActivity(examResultsActivity);
					finish();					
				}
			}
		};

		current_Question = 0;
		
		ticket_view = (TextView) findViewById(R.id.ticket_number);
		timer_view = (TextView) findViewById(R.id.time);
		
		//get data from the launching intent
		ticket_Number = getIntent().getExtras().getInt("ticket_number"); 
		ticket_view.setText("Билет №" + ticket_Number);
		
		//get mode, training or instant
		is_Training = getIntent().getExtras().getBoolean("is_training");
		
		//make customize a mode by changing some views
		if(is_Training){
			((TextView)findViewById(R.id.header_title)).setText("Тренировка");
			findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
		}
		else {
			((TextView)findViewById(R.id.header_title)).setText("Экзамен");
			findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
		}
		
		//set up the bottom bar
		View bottomBar = findViewById(R.id.ticket_root_view);
		// setBottomBar reads is_Training, so this call has to stay after the mode is read from the
		// intent.
		setBottomBar(bottomBar);
		
		//choose a questions for current ticket number
		cursor = getApplicationContext().getContentResolver().query(CatalogProvider.QUESTIONS,
				new String[] {"_id", "value", "image_url", "hint", "right_answer"},
				"ticket_number = " + String.valueOf(ticket_Number), null, "sort");


		//reset all question number fields to a white background and gray text
		numbers_Bar = findViewById(R.id.numbers_bar);
		// Fixed at twenty cells to match the twenty indexes getNumberField knows; the count does
		// not depend on how many rows the query returned.
		for(int i = 0;i<20;i++){
			TextView tv = getNumberField(numbers_Bar, i); 
			tv.setBackgroundColor(Color.WHITE);
			tv.setTextColor(Color.parseColor("#a9a9a9"));
		}
		
		//Inflating a top part of view
		View header = getLayoutInflater().inflate(R.layout.exam_ticket_question_header, null, false);
		header.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		// Marks the cell of the question about to be shown, which is index 0 at this point.
		TextView current = getNumberField(numbers_Bar, current_Question);  
		current.setTextColor(Color.BLACK);
		current.setBackgroundColor(Color.parseColor("#CDB79E"));

		question_View = (TextView) header.findViewById(R.id.question_text);
		image_View = (ImageView) header.findViewById(R.id.image_question);
		progressBar = (ProgressBar) header.findViewById(R.id.progress);
		frameLayout = (FrameLayout) header.findViewById(R.id.exam_image_progress);
		
		//No questions for this ticket - ask the user to update the tickets
		if(cursor.getCount()==0){
			// The dialog finishes the activity only once OK is pressed, so the rest of onCreate
			// still runs with an empty cursor and a zero-length selected array.
			AlertDialog builder = new AlertDialog.Builder(this).setMessage("Пожалуйста, обновите билеты!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create();
			builder.show();
		}

		listView = (ListView) findViewById(R.id.listview);
		// The header holds the question text and image and sits at list position 0, above the
		// answer rows.
		listView.addHeaderView(header);
		
		// create  footer with a grey line color
		LinearLayout bottom = new LinearLayout(this);
		bottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		QutoTools.setBackgroundForView(bottom, getResources().getDrawable(R.drawable.gray_divider));
		
		//Set custom background color and divider for listView
		listView.setCacheColorHint(Color.parseColor("#ffffff"));
		listView.setDivider(getResources().getDrawable(R.drawable.gray_divider));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			listView.setBackgroundColor(Color.parseColor("#fff7fbf7"));
		else 
			listView.setBackgroundColor(Color.parseColor("#ffffff"));
		
		listView.setFocusable(false);
		listView.setSelected(false);

		//selected array. it contains the position of the answer chosen for each question, 100 means not answered
        selected = new int[cursor.getCount()];
        for(int i =0;i<cursor.getCount();i++){
        	selected[i] = 100;
        }
		// Needs selected and the header views to exist first, because the adapter installed here
		// writes into selected when an answer is tapped.
		showQuestion(current_Question, listView);

		// Daemon timer, so its thread does not keep the process alive; onDestroy cancels it.
		timer = new Timer(true);
		
		//In exam mode count down from 1200 sec. and show results when the time is over
		// else count up from 0 - making stopwatch
		if(!is_Training){
			time_Left = 1200;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread, and only the message reaches the UI. The first
					// tick fires at once and sends 1199; tick 1200 reaches 0, sends the empty
					// message and cancels the task, about twenty minutes in.
					time_Left--;
					if(time_Left==0){
						handler.sendEmptyMessage(0);
						cancel();
					}
					else{
						Bundle bundle = new Bundle();
						bundle.putInt("time", time_Left);					
						Message m = new Message();
						m.setData(bundle);						
						handler.sendMessage(m);						
					}
				}
			}, 0, 1000);
		}
		else {
			time_Left = 0;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Counts up from 0 without an end, so the first message carries 1 and this
					// task never reaches the handler's results branch.
					time_Left++;
					Bundle bundle = new Bundle();
					bundle.putInt("time", time_Left);					
					Message m = new Message();
					m.setData(bundle);						
					handler.sendMessage(m);						
				}
			}, 0, 1000);			
		}
		AdsHelper.setupBanners(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed and ignored.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK){
			// Both modes ask for confirmation and differ only in the message text; only the
			// positive button finishes the activity.
			if(!is_Training){
				new AlertDialog.Builder(this)
				.setMessage("Выйти из экзамена?")
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				}).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).show();					
				
			}
			else
				new AlertDialog.Builder(this)
				.setMessage("Выйти из тренировки?")
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				}).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).show();	
			return false;
		}
		else 
			return super.onKeyDown(keyCode, event);
	}
	
	
	//put a button hint creation at the bottom of view if it is training mode 
	private void setBottomBar(View bottomBar) {

		Button hint = (Button) bottomBar.findViewById(R.id.hint);
		
		// The hint button appears only in training; in exam mode the whole bottom panel is hidden
		// instead.
		if(is_Training){
			
			hint.setVisibility(View.VISIBLE);
			hint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the hint column (3) of current_Question at click time, so the hint
					// always belongs to the question on screen.
					cursor.moveToPosition(current_Question);
					new AlertDialog.Builder(ExamTicketActivity.this).setMessage(
							cursor.getString(3))
							.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {}
							}).show();
				}
			});
		}
		else 
			bottomBar.findViewById(R.id.bottom_panel).setVisibility(View.GONE);
	}
	
	// Shows the question at the given position: its text, its image
	// and the list of answers built by AnswersCursorAdapter
	private void showQuestion(int Number, ListView listView){

		try{
			// Number is the 0-based question row; if the row cannot be read, the getters below
			// throw CursorIndexOutOfBoundsException, which the catch handles.
			cursor.moveToPosition(Number);
		
			String question = cursor.getString(1);
			question_View.setText(question);
		
			// Kept final so the full-image click opens this question's image even after fields
			// change for later questions.
			final String uri  = cursor.getString(2);
			image_View.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					Intent intent = new Intent(getApplicationContext(), ExamFullImageActivity.class);
					intent.putExtra("address", uri);
					startActivity(intent);
				}			
			});
			fetchImage(getApplicationContext(), uri, image_View, progressBar, frameLayout);

			// Closing the previous answers cursor before the new query keeps only one open at a
			// time.
			if (answers != null) answers.close();
			// Answers are selected by the question's _id from column 0 and ordered by number, so
			// list row positions follow that order and are what selected records.
			answers = getApplicationContext().getContentResolver().query(CatalogProvider.ANSWERS,
					new String[] {"_id", "value"}, "question_id = " + cursor.getInt(0), null, "number");

			// current_Question is passed as the question index for this adapter.
			AnswersCursorAdapter simpleCursorAdapter = new AnswersCursorAdapter(getApplicationContext(),
					R.layout.exam_ticket_answer_layout, answers, new String[] {"value"},
					new int[] {R.id.answer_text}, 0, current_Question);
		
			listView.setAdapter(simpleCursorAdapter);				
			}
		catch(CursorIndexOutOfBoundsException e){
			// Shown when a question row cannot be read; OK finishes the activity.
			new AlertDialog.Builder(this).setMessage("Пожалуйста обновите билеты")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			}).show();
			}
		}
	
	
	//stop the timer when the activity is destroyed
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancelling keeps the task from posting ticks, or the results message, to a finished
		// activity.
		if(timer != null)
			timer.cancel();
		if(cursor != null)
			cursor.close();
	}
	
	//the timer keeps running while the activity is paused
	@Override
	public void onPause(){
		super.onPause();
	}

	// Loads the question image in the background, showing a progress bar meanwhile
	private void fetchImage(Context context, final String iUrl,
			final ImageView iView, final ProgressBar progressBar, final FrameLayout frameLayout) {

		// Recorded before the load starts; the handler below compares against it, so only the
		// newest request updates the views.
		image_Url = iUrl;
		// Resets to the loading state: old bitmap cleared, progress and frame visible, image
		// hidden until a result arrives.
		if (iView != null){
			iView.setImageBitmap(null);
			progressBar.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.VISIBLE);
			iView.setVisibility(View.GONE);
		}
		// With no image address the whole image area is hidden and no load starts.
		if(iUrl == null){
			progressBar.setVisibility(View.GONE);
			frameLayout.setVisibility(View.GONE);
			iView.setVisibility(View.GONE);
		} else {
			iView.setImageBitmap(null);
			// Addresses shorter than three characters start no load; the progress bar stays
			// visible while the frame holding it is hidden.
			if(iUrl.length() < 3){
				iView.setImageBitmap(null);
				progressBar.setVisibility(View.VISIBLE);
				frameLayout.setVisibility(View.GONE);
				iView.setVisibility(View.GONE);				
			} else {
				// Shows the image loaded with help of QutoTools or hides the image area
				final Handler handler = new Handler() {							
					@Override
					public void handleMessage(Message message) {
						// A load for an earlier question is dropped.
						if (!iUrl.equals(image_Url))
							return;
						// A bitmap in obj shows the image; a null obj, sent when loading failed,
						// hides the whole image area.
						if (message != null && message.obj != null){		
							Bitmap image = (Bitmap) message.obj;
							iView.setImageBitmap(image);
							progressBar.setVisibility(View.GONE);
							frameLayout.setVisibility(View.VISIBLE);
							iView.setVisibility(View.VISIBLE);
						} else {
							progressBar.setVisibility(View.GONE);
							frameLayout.setVisibility(View.GONE);
							iView.setVisibility(View.GONE);
							iView.setImageBitmap(null);
						}
					}
				};

				Thread thread = new Thread() {
					public void run() {
						String diskurl;
						//check state of sdcard
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							diskurl = context.getCacheDir() + "/upcache/examcache";
						} else {
							diskurl = context.getExternalCacheDir() + "/upcache/examcache";
						}
						// depends is it png or ordinary jpg
						Bitmap.CompressFormat format;
						// Any address containing ".png" picks PNG and everything else JPEG; the
						// choice is passed on to loadImage.
						if (iUrl.contains(".png"))
							format = Bitmap.CompressFormat.PNG;
						else
							format = Bitmap.CompressFormat.JPEG;	
						
						// The width argument is the screen width in density-independent pixels;
						// for example, 720 px at density 2.0 gives 360.
						Bitmap bitmap = QutoTools.loadImage(diskurl,
								iUrl, context, true, format,(int)(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density),
								0);
						if (bitmap != null){
							// Both outcomes post a message, so the loading state always ends; obj
							// carries the bitmap or null.
							Message msg = handler.obtainMessage(1,bitmap);
							handler.sendMessage(msg);
						}
						//otherwise send a message without an image
						else {
							Message msg = handler.obtainMessage(1,null);
							handler.sendMessage(msg);
						}		
					}
				};
				thread.start();
			}
		}
	}
	
	//This is the method returning number field is depend on input number parameter
	private TextView getNumberField(View v, int i) {
		// Maps 0..19 to cells q1..q20 of the given view; any other index returns null, so callers
		// have to stay inside that range.
		return i == 0 ? (TextView) v.findViewById(R.id.q1)
		: i == 1 ? (TextView) v.findViewById(R.id.q2)
		: i == 2 ? (TextView) v.findViewById(R.id.q3)
		: i == 3 ? (TextView) v.findViewById(R.id.q4)
		: i == 4 ? (TextView) v.findViewById(R.id.q5)
		: i == 5 ? (TextView) v.findViewById(R.id.q6)
		: i == 6 ? (TextView) v.findViewById(R.id.q7)
		: i == 7 ? (TextView) v.findViewById(R.id.q8)
		: i == 8 ? (TextView) v.findViewById(R.id.q9)
		: i == 9 ? (TextView) v.findViewById(R.id.q10)
		: i == 10 ? (TextView) v.findViewById(R.id.q11)
		: i == 11 ? (TextView) v.findViewById(R.id.q12)
		: i == 12 ? (TextView) v.findViewById(R.id.q13)
		: i == 13 ? (TextView) v.findViewById(R.id.q14)
		: i == 14 ? (TextView) v.findViewById(R.id.q15)
		: i == 15 ? (TextView) v.findViewById(R.id.q16)
		: i == 16 ? (TextView) v.findViewById(R.id.q17)
		: i == 17 ? (TextView) v.findViewById(R.id.q18)
		: i == 18 ? (TextView) v.findViewById(R.id.q19)
		: i == 19 ? (TextView) v.findViewById(R.id.q20)
		:  null;		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean retVal = false;
		switch (item.getItemId()){
		// The about item opens AboutActivity; other items fall through to the default handling.
		case R.id.about_item:
			Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			retVal = true;
			break;
			
		default: 
			retVal = super.onOptionsItemSelected(item);
		}
		
		return retVal;
	}
	
	//custom class extending SimpleCursorAdapter to create
	//an answers on questions
	public class AnswersCursorAdapter extends SimpleCursorAdapter{
		
		private LayoutInflater inflater;
		private Context context;
		private int mQuestion;
		/**
		 * The answers cursor handed to this adapter; getView moves it to each row before reading
		 * the text.
		 */
		private Cursor mCursor;
		private int resId = 0;
	    String[] mFrom;
	    int[] mTo;
	    
		public AnswersCursorAdapter(Context context, int layout_Id, Cursor cursor,
				String[] from, int[] to, int flags, int question) {
				super(context, layout_Id, cursor, from, to, flags);
				resId = layout_Id;
				mFrom = from;
				mTo = to;
				this.context = context;
				mCursor = cursor;
				mQuestion = question;
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			// Rows are reused when possible, and the touch listener is replaced on each bind, so
			// its captured position always matches the current row.
			if (convertView != null){
				view = convertView;
			} else {
				view = inflater.inflate(resId, parent, false);
			}
			
			mCursor.moveToPosition(position);
			
			TextView title = (TextView)view.findViewById(R.id.answer_text);
			// Column 1 is the answer text from the value column.
			title.setText(mCursor.getString(1));
			
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// The pressed row gets the back_green tile; ACTION_UP and ACTION_CANCEL put
					// back the back_brown tile.
					if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
						BitmapDrawable TileMe = new BitmapDrawable(getResources(),
								BitmapFactory.decodeResource(
						        		getResources(), R.drawable.back_green));
						TileMe.setTileModeX(Shader.TileMode.REPEAT);
						TileMe.setTileModeY(Shader.TileMode.REPEAT);
						QutoTools.setBackgroundForView(view, TileMe);					
				    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP){
				    	
						BitmapDrawable TileMe = new BitmapDrawable(getResources(),
								BitmapFactory.decodeResource(
						        		getResources(), R.drawable.back_brown));
						TileMe.setTileModeX(Shader.TileMode.REPEAT);
						TileMe.setTileModeY(Shader.TileMode.REPEAT);
						QutoTools.setBackgroundForView(view, TileMe);
						// Answers are stored as the 0-based row position among the answers, not
						// counting the list header. current_Question then moves on, so it
						// stays equal to the number of questions answered.
						selected[current_Question] = position;
						current_Question++;
						//Если был дана ответ на последний вопрос экзаменационного билета
						//то происходит вычисление правильности ответов в другой метод, 
						//иначе - на следующий вопрос.
						if(current_Question == 20){
							// Ends after twenty answers whatever the ticket cursor holds; the
							// extras mirror the exam timeout path.
							Bundle bundle = new Bundle();
							bundle.putInt("ticket_number", ticket_Number);
							bundle.putIntArray("answers", selected);
							bundle.putBoolean("is_train", is_Training);
							Intent examResultsActivity = new Intent(getApplicationContext(), ExamResultsActivity.class);
							examResultsActivity.putExtras(bundle); 
							startActivity(examResultsActivity);
							finish();
						} else {
							// Shows the next question first; the numbers bar is then updated for
							// the question just answered, at current_Question - 1.
							showQuestion(current_Question, listView);
							//how the answered number field changes
							//depending on whether it is training or an exam
							if(is_Training){
								cursor.moveToPosition(current_Question - 1);
								TextView tv = getNumberField(numbers_Bar, current_Question - 1);
								// right_answer is 1-based while position is 0-based: tapping
								// position 2 counts as correct when the column holds 3.
								if(cursor.getInt(4) == selected[current_Question - 1]+1) 
									tv.setBackgroundColor(Color.parseColor("#5cac70"));
								else
									tv.setBackgroundColor(Color.parseColor("#cf4e34"));
								
								TextView current = getNumberField(numbers_Bar, current_Question);  
								current.setTextColor(Color.BLACK);
								current.setBackgroundColor(Color.parseColor("#CDB79E"));
								tv.setTextColor(Color.WHITE);
							}
							else{
								
								// Exam mode only marks a question as answered and never shows
								// whether it was right.
								if(getNumberField(numbers_Bar, current_Question-1) != null){
									getNumberField(numbers_Bar, current_Question - 1).setTextColor(Color.WHITE);
									getNumberField(numbers_Bar, current_Question - 1).setBackgroundColor(Color.GRAY);
								}
								TextView current = getNumberField(numbers_Bar, current_Question);  
								current.setTextColor(Color.BLACK);
								current.setBackgroundColor(Color.parseColor("#CDB79E"));
							}
						}							  
					} else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
							BitmapDrawable TileMe = new BitmapDrawable(getResources(),
									BitmapFactory.decodeResource(
							        		getResources(), R.drawable.back_brown));
							TileMe.setTileModeX(Shader.TileMode.REPEAT);
							TileMe.setTileModeY(Shader.TileMode.REPEAT);
							QutoTools.setBackgroundForView(view, TileMe);				    
				    }
					// Consuming every event keeps ACTION_UP and ACTION_CANCEL arriving at this
					// listener after ACTION_DOWN.
					return true;		
				}
			});
	     	return view;
		}
		
	}
}
