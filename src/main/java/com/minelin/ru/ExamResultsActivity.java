/*
 * Shows the outcome of a finished exam or training ticket and lists only the questions answered
 * wrongly. onCreate compares the answer indices passed in the intent with each question's
 * right_answer from the content provider. It counts the mistakes, builds an SQL IN list of their
 * positions plus a parallel array of the user's choices, and reopens questions_cursor on just
 * those questions. The inner adapter hands every row to GetListItem, which reads questions_cursor
 * and error_Answers at the same position. fetchImage loads each row's picture on a worker thread
 * and posts it back to the UI thread through a Handler.
 */
package com.minelin.ru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ExamResultsActivity extends Activity {

	/**
	 * Static, so it belongs to the class rather than to one activity instance; onDestroy walks its
	 * children to clear row images.
	 */
	private static ListView questions;
	int ticket_Number;		// содержит номер текущего билета
	int[] selected_Answers;	// содержит выбранные ответы
	/**
	 * Starts at the ticket size of 20 and is decremented once per correct answer in onCreate, e.g.
	 * 18 right answers leave 2.
	 */
	int errors=20;
	/**
	 * SQL list of 1-based question positions answered wrongly, e.g. "(3,7)", matched against the
	 * sort column.
	 */
	String errorspositions=null;
	/**
	 * The user's 0-based choice for each wrong question, in the same order the positions were
	 * appended to errorspositions.
	 */
	int[] error_Answers=null;
	/**
	 * After onCreate it holds only the wrongly answered questions, and the adapter's row count
	 * comes from it.
	 */
	Cursor questions_cursor = null;	// курсор результатов
	boolean is_train = false;	// тренировка
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_results_layout);
		Bundle extras = getIntent().getExtras();
		ticket_Number = extras.getInt("ticket_number");
		is_train = extras.getBoolean("is_train");
		// 0-based choices, one per question in cursor order; it needs at least as many entries as
		// the ticket has rows, or the loops below index past its end.
		selected_Answers = extras.getIntArray("answers");
		
		// шапка
		if (is_train){
			( (TextView) findViewById(R.id.header_title)).setText("Результаты тренировки");
		}else{
			( (TextView) findViewById(R.id.header_title)).setText("Результаты экзамена");
		}
		// The header layout carries a reload button that has no use on this screen.
		findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);

		questions = (ListView) findViewById(R.id.results_list);
		// A white cache color hint keeps the list from showing a dark background while it scrolls.
		questions.setCacheColorHint(Color.parseColor("#ffffff"));
		questions.setFocusable(false);
		questions.setSelected(false);
		questions.setDivider(getResources().getDrawable(R.drawable.gray_divider));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			questions.setBackgroundColor(Color.parseColor("#fff7fbf7"));
		}else{
			questions.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		// The column order matters: indexes 0 to 5 (_id, value, right_answer, image_url, hint,
		// sort) are read by number here and in GetListItem.
		questions_cursor = getApplicationContext().getContentResolver().query(CatalogProvider.QUESTIONS, new String[] {"_id", "value", "right_answer", "image_url", "hint", "sort"}, "ticket_number = "+String.valueOf(ticket_Number), null, null);
		
		// подсчитываем ошибки
		errors = 20;
		// right_answer is stored 1-based while the chosen answers are 0-based, hence the -1; e.g.
		// right_answer 3 with choice 2 counts as correct.
		for (int i=0;i<questions_cursor.getCount();i++){
			questions_cursor.moveToPosition(i);
			if ( selected_Answers[i] == (questions_cursor.getInt(2)-1) ) errors--;
		}

		// записываем номера ошибок в IN-строку
		// записываем их в массив
		error_Answers = new int[errors];
		int errIndex = 0;
		errorspositions = "(";
		// A second pass repeats the same comparison to collect positions as i+1 and the chosen
		// indices; e.g. mistakes at rows 2 and 6 build "(3,7," before the trailing comma is cut.
		for (int i=0;i<questions_cursor.getCount();i++){
			questions_cursor.moveToPosition(i);
			if ( selected_Answers[i] != (questions_cursor.getInt(2)-1) ){
				errorspositions = errorspositions + String.valueOf(i+1) + ",";	// "(1,"
				error_Answers[errIndex] = selected_Answers[i];
				errIndex++;
			}
		}
		// "(1)"
		errorspositions = errorspositions.substring(0, errorspositions.length()-1) +")";
		
		// The full-ticket cursor is closed before questions_cursor is replaced by the filtered
		// one.
		questions_cursor.close();
		// With zero errors the trimmed list is just ")", so a filter on sort = 99 is used instead
		// of an IN clause.
		if (errors > 0){
			questions_cursor = getApplicationContext().getContentResolver().query(CatalogProvider.QUESTIONS, new String[] {"_id", "value", "right_answer", "image_url", "hint", "sort"}, "ticket_number = "+String.valueOf(ticket_Number) + " AND sort IN "+errorspositions, null, null);
		}else{
			questions_cursor = getApplicationContext().getContentResolver().query(CatalogProvider.QUESTIONS, new String[] {"_id", "value", "right_answer", "image_url", "hint", "sort"}, "ticket_number = "+String.valueOf(ticket_Number) + " AND sort = 99", null, null);
		}
		
		// инициализируем шапку
		View headerView = getLayoutInflater().inflate(R.layout.exam_results_list_header, null, false);
		TextView caption1 = (TextView) headerView.findViewById(R.id.caption1);
		TextView caption2 = (TextView) headerView.findViewById(R.id.caption2);
		headerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
		// Training always reports the count in green; an exam fails at 2 or more errors and passes
		// with 0 or 1.
		if (is_train){
			caption1.setText("Тренировка завершена");
			caption1.setTextColor(Color.parseColor("#5cac70"));
			caption2.setText("Число ошибок: "+errors);
		}else{
			if (errors >= 2){
				caption1.setText("Экзамен не сдан");
				caption1.setTextColor(Color.parseColor("#EE6363"));
				caption2.setText("Число ошибок: "+errors);
			}else{
				caption1.setText("Экзамен пройден");
				caption1.setTextColor(Color.parseColor("#5cac70"));
				caption2.setText("Вы ответили верно на все 20 вопросов");
			}
		}
		// The header is added before setAdapter, which older ListView versions require.
		questions.addHeaderView(headerView);
		questions.setFocusable(false);
		questions.setSelected(false);
		headerView.setSelected(false);
		headerView.setFocusable(false);
		
		ResultsAdapter resultsAdapter = new ResultsAdapter(getApplicationContext(), R.layout.exam_question_row_layout);
		questions.setAdapter(resultsAdapter);
		
		// кнопки внизу экрана
		Button reexam = (Button) findViewById(R.id.reexam);
		Button training = (Button) findViewById(R.id.training);
		// In exam mode, "training" opens the ticket in training and "reexam" repeats the exam. In
		// training mode, "training" starts the exam and "reexam" repeats training. Every button
		// passes ticket_number and is_training to ExamTicketActivity.
		if (!is_train){
			training.setText("Потренироваться");
			reexam.setText("Пройти заново");
			reexam.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0){
					Bundle bundle = new Bundle();
					bundle.putInt("ticket_number", ticket_Number);
					bundle.putBoolean("is_training", false);
					Intent intent = new Intent(getApplicationContext(), ExamTicketActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			training.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0){
					Bundle bundle = new Bundle();
					bundle.putInt("ticket_number", ticket_Number);
					bundle.putBoolean("is_training", true);
					Intent intent = new Intent(getApplicationContext(), ExamTicketActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}else{
			training.setText("Сдать экзамен");
			reexam.setText("Пройти заново");
			training.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0){
					Bundle bundle = new Bundle();
					bundle.putInt("ticket_number", ticket_Number);
					bundle.putBoolean("is_training", false);
					Intent intent = new Intent(getApplicationContext(), ExamTicketActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			reexam.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0){
					Bundle bundle = new Bundle();
					bundle.putInt("ticket_number", ticket_Number);
					bundle.putBoolean("is_training", true);
					Intent intent = new Intent(getApplicationContext(), ExamTicketActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}
	
	@Override
	public void onDestroy(){
		// сбрасываем изображения в строках списка
		for (int i=0;i<questions.getChildCount();i++){
			ImageView v = (ImageView) questions.getChildAt(i).findViewById(R.id.image_question);
			if (v != null) v.setImageBitmap(null);
		}
		questions.removeAllViewsInLayout();
		if (questions_cursor != null) questions_cursor.close();
		super.onDestroy();
	}
	
	
	/**
	 * Builds a fresh row on every call, since convertView is only used to clear its old image. It
	 * fills the row from questions_cursor at position, then runs two ANSWERS queries for the
	 * correct and the chosen answer text.
	 */
	private View GetListItem(int position, View convertView, ViewGroup parent, final Context context, int resId){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// сбрасываем изображение в старой строке
		try{
			// convertView is null for a first-time row; the resulting exception is swallowed on
			// purpose.
			ImageView v = (ImageView) convertView.findViewById(R.id.image_question);
			v.setImageBitmap(null);
		}catch(Exception e){}
		
		// If the cursor is missing, it is reopened with the same filter onCreate used, so row
		// positions keep their meaning.
		if (questions_cursor == null){
			if (errors > 0){
				questions_cursor = context.getContentResolver().query(CatalogProvider.QUESTIONS, new String[] {"_id", "value", "right_answer", "image_url", "hint", "sort"}, "ticket_number = "+String.valueOf(ticket_Number) + " AND sort IN "+errorspositions, null, null);
			}else{
				questions_cursor = context.getContentResolver().query(CatalogProvider.QUESTIONS, new String[] {"_id", "value", "right_answer", "image_url", "hint", "sort"}, "ticket_number = "+String.valueOf(ticket_Number) + " AND sort = 99", null, null);
			}
		}

		View view = inflater.inflate(resId, parent, false);
		
		// получим вопрос из курсора
		questions_cursor.moveToPosition(position);
		
		// номер вопроса в билете
		TextView qNumber = (TextView) view.findViewById(R.id.question_number);
		qNumber.setText("Вопрос "+questions_cursor.getInt(5));
		
		// вытаскиваем из базы текст правильного ответа
		TextView aRight = (TextView) view.findViewById(R.id.right);
		aRight.setTextColor(Color.parseColor("#5cac70"));
		// The correct text is the ANSWERS row whose number equals the 1-based right_answer of this
		// question.
		Cursor right = context.getContentResolver().query(CatalogProvider.ANSWERS, new String[] {"value"}, "question_id = "+questions_cursor.getInt(0)+" and number = "+questions_cursor.getInt(2), null, null);
			right.moveToFirst();
			aRight.setText(right.getString(0));
		right.close();
		
		// вытаскиваем из базы текст ответа пользователя
		TextView aYours = (TextView) view.findViewById(R.id.yours);
		// error_Answers is 0-based, so +1 maps it to the answer number; e.g. choice 1 looks up
		// number 2. If no row matches, getString throws and "-" is shown.
		Cursor answer = context.getContentResolver().query(CatalogProvider.ANSWERS, new String[] {"value"}, "question_id = "+questions_cursor.getInt(0)+" and number = "+String.valueOf(error_Answers[position]+1), null, null);
			answer.moveToFirst();
			try{
				aYours.setText(answer.getString(0));
			}catch(Exception e){
				aYours.setText("-");
			}
			// Texts are compared rather than numbers: an equal text is drawn green, anything else
			// red.
			if (aRight.getText().equals(aYours.getText())){
				aYours.setTextColor(Color.parseColor("#5cac70"));
			}else{
				aYours.setTextColor(Color.parseColor("#cf4e34"));
			}
		answer.close();
		
		// пояснение к вопросу
		TextView qHint = (TextView) view.findViewById(R.id.comments);
		qHint.setText(questions_cursor.getString(4));

		// текст самого вопроса
		TextView text = (TextView) view.findViewById(R.id.question_text);
		text.setText(questions_cursor.getString(1));

		// изображение к вопросу
		ImageView image = (ImageView) view.findViewById(R.id.image_question);
		FrameLayout lay = (FrameLayout) view.findViewById(R.id.exam_image_progress);
		ProgressBar bar = (ProgressBar) view.findViewById(R.id.progress);
		fetchImage(context, questions_cursor.getString(3), image, bar, lay);
		
		return view;
	}
	
	
	// получаем изображение к вопросу
	private void fetchImage(final Context context, final String iUrl, final ImageView iView, final ProgressBar progressBar, final FrameLayout frameLayout){
		// Every row starts in the loading state: spinner and frame visible, image hidden.
		if (iView!=null){
			iView.setImageBitmap(null);
			progressBar.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.VISIBLE);	
			iView.setVisibility(View.GONE);
	    }
		
		// в базе картинка НЕ указана - всё скрываем
		if (iUrl == null){
			// A null URL means the question has no picture, so the whole image area collapses.
			progressBar.setVisibility(View.GONE);
			frameLayout.setVisibility(View.GONE);
			iView.setVisibility(View.GONE);
			return;
		}else{
			iView.setImageBitmap(null);
		}

		// в базе картинка указана неправильно, например, [?]
		if (iUrl.length() < 3){
			// URLs shorter than 3 characters are treated as bad entries: the frame is hidden and
			// no load starts.
			iView.setImageBitmap(null);
			progressBar.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			iView.setVisibility(View.GONE);
			return;
		}
		
		// Created on the calling UI thread, so handleMessage runs there and may touch views that
		// the worker thread must not.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// A message without a bitmap means loading failed, and the image area is hidden
				// again.
				if (msg != null && msg.obj != null){
					// есть сообщение и оно содержит картинку
					Bitmap image = (Bitmap) msg.obj;
					iView.setImageBitmap(image);
					progressBar.setVisibility(View.GONE);
					frameLayout.setVisibility(View.VISIBLE);
					iView.setVisibility(View.VISIBLE);
					
					// переходим к полноэкранному изображению
					iView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							// The full-screen activity receives the original URL under "address",
							// not the decoded bitmap.
							Intent fullImageActivity = new Intent(getApplicationContext(), ExamFullImageActivity.class);
							fullImageActivity.putExtra("address", iUrl);
							startActivity(fullImageActivity);
						}
					});
				}else{
					progressBar.setVisibility(View.VISIBLE);
					frameLayout.setVisibility(View.GONE);
					iView.setVisibility(View.GONE);
					iView.setImageBitmap(null);
				}
			}
		};
		
		// One thread is started per row build, so scrolling back to a row starts another load.
		Thread imageLoadThread = new Thread(){
			@Override
			public void run(){
				// этот код будет выполнен в побочном потоке
				String diskurl = "";
				// Uses the app cache directory on external storage when it is mounted, otherwise
				// internal cache, under the same upcache/examcache subpath.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					// если SD карта недоступна, то используем внутреннюю память
					diskurl = context.getCacheDir()+"/upcache/examcache";
				}else{
					// если доступна - используем папку upcache на SD карте
					diskurl = context.getExternalCacheDir()+"/upcache/examcache";
				}
				Bitmap.CompressFormat fmt = null;
				// PNG only when the URL contains ".png"; any other URL is treated as JPEG.
				if (iUrl.contains(".png")){
					fmt = Bitmap.CompressFormat.PNG;
				}else{
					fmt = Bitmap.CompressFormat.JPEG;
				}

				// Width in density-independent pixels, e.g. 1080 px at density 3.0 gives 360.
				int maxWidth = (int)( getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density );
				Bitmap image = QutoTools.loadImage(diskurl, iUrl, context, true, fmt, maxWidth, 0);

				// запихиваем это все в сообщение
				if (image!=null){
					Message msg = handler.obtainMessage(1, image);
					handler.sendMessage(msg);
				}else{
					Message msg = handler.obtainMessage(1, null);
					handler.sendMessage(msg);
				}
			}
		};
		imageLoadThread.start();
	}

	
	// меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the about item is handled here; other items go to the default handling.
		switch (item.getItemId()){
			case R.id.about_item:
				Intent aboutActivity = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(aboutActivity);
			    return true;
			 default:
			    return super.onOptionsItemSelected(item);
		 }
	}
	
	/**
	 * A thin adapter over questions_cursor: it has no items of its own, uses the row position as
	 * the id and delegates row building to the activity.
	 */
	class ResultsAdapter extends BaseAdapter{
		private Context context;
		private int resId = 0;

		public ResultsAdapter(Context context, int resId){
			this.resId = resId;
			this.context = context;
		}
		
		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public int getCount(){
			// With no cursor the count is 0, so the list shows only the header.
			if ( questions_cursor != null && questions_cursor.getCount() >= 0 ){
				return questions_cursor.getCount();
			}else{
				return 0;
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			return GetListItem(position, convertView, parent, context, resId);
		}
	}
}
