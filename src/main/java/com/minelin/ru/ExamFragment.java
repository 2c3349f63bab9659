/*
 * Runs the exam start screen and keeps the local question bank in step with a remote XML feed.
 * onResume starts a check when the stored last-check date is missing or not today and no update is
 * running; the reload button starts one on demand. CheckUpdatesTicketsTask compares the server's
 * last-modified header with the "updated" attribute of the local settings XML and, if they differ,
 * asks the user. UpdateTicketsTask then downloads all tickets, inserts them through parseTicket
 * and addRow, and replaces the old rows. Both tasks share static fields, so the check must set
 * settingsString before an update writes it back.
 */
package com.minelin.ru;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExamFragment extends  Fragment
{
	
	/**
	 * Shared with both tasks, which post and cancel the progress notification through it.
	 */
	public static NotificationManager notificationManager;
	/**
	 * Built once in onCreate with an indeterminate progress bar. The tasks reset or advance that
	 * bar and repost it under the same id.
	 */
	private static Notification notification = null;
	/**
	 * Read from the server by the check task. A missing or empty value ends the check without
	 * offering an update.
	 */
	private static String server_Last_Modified=null;
	private static String client_Last_Modified=null;
	/**
	 * Set to 1 when the server value differs from the stored one. It is reset to 0 at the start of
	 * each check and read by the check task's onPostExecute.
	 */
	private static int need_to_upgrade=0;
	private static Resources res   = null;
	/**
	 * Set in onCreateView and cleared in onDestroyView, so onResume only starts a check while a
	 * view exists.
	 */
	private static Context context = null;
	/**
	 * True only for checks started by the reload button. It decides whether a "no updates" toast
	 * appears and is cleared after each check.
	 */
	private boolean explicit_update;
	/**
	 * The serialized settings node carrying the new timestamp. It is written to the settings file
	 * only after a successful import, so a failed download keeps the old timestamp and the next
	 * check offers the update again.
	 */
	private static String settingsString;
	@Override
    public void onResume()
	{
		super.onResume();
		if( null!=context )
		{
			Date lastmodified = null;
			try
			{
				lastmodified = QutoTools.GetExamLastCheck(context);
			}
			catch( Exception e )
			{
				Log.e( "DATABASEERROR6", "msg", e );
				// If the last-check date cannot be read, the automatic check is skipped entirely.
				return;
			};
			boolean already_updating = ((QutoApplication)getActivity().getApplication()).isTicketsUpdate();
			// Equivalent to: no update is running and the last check either never happened or was
			// not today. For example, a check dated yesterday with no update running starts a new
			// one.
			if( (null==lastmodified&&!already_updating) || ( null != lastmodified&&!QutoTools.isToday( lastmodified )&&!already_updating ) )
			{
				// Resets the bar to indeterminate before a new run, since an earlier update may
				// have left it at a fixed percentage.
				notification.contentView.setProgressBar( R.id.title_progress, 100, 0, true );
				this.UpdateTickets( getActivity() );
			};
		}
		
		
		
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// With context null, onResume skips the check until onCreateView sets it again.
		context = null;
		
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
        res = getResources();
        notificationManager   = (NotificationManager) getActivity().getApplicationContext().getSystemService( Context.NOTIFICATION_SERVICE );
        String tickets_update = res.getString( R.string.tickets_update );
        Intent notificationIntent = new Intent( getActivity().getApplicationContext(), MainActivity.class );
     	PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);
     	notification = new Notification( R.drawable.ic_stat_downloadicon, tickets_update, System.currentTimeMillis() );
     	notification.contentIntent = contentIntent;
     	notification.contentView = new RemoteViews( getActivity().getApplicationContext().getPackageName(), R.layout.update_layout );
     	// The bar stays indeterminate until the update task publishes its first percentage.
     	notification.contentView.setProgressBar( R.id.title_progress, 100, 0, true );
     	notification.contentView.setTextViewText( R.id.title_text, tickets_update );
	}
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Each new view starts in automatic mode until the reload button is pressed.
		explicit_update=false;
		MainActivity.getTabWidget( ).setVisibility( View.VISIBLE );
		MainActivity.getTopPanel( ).setVisibility( View.GONE);
		MainActivity.getCustomPanel( ).setVisibility( View.VISIBLE);
		context = getActivity().getApplicationContext();
		( (TextView)MainActivity.getCustomPanel().findViewById( R.id.header_title )).setText( res.getString( R.string.pdd_exam ) );
		MainActivity.getCustomPanel().findViewById( R.id.web_layout_top_bar_button_reload ).setOnClickListener( 
		new View.OnClickListener()
		{
			@Override
				public void onClick( View arg0 ) 
			{
					// Marks this run as user-started, so the check also reports when there is
					// nothing new.
					explicit_update = true;
				
					notification.contentView.setProgressBar( R.id.title_progress, 100, 0, true );
					UpdateTickets( getActivity().getApplicationContext() );
		
			}
		} );
		View view = inflater.inflate( R.layout.exam_start_layout, container , false);
		
		Button select_ticket = (Button)view.findViewById( R.id.select_ticket );
			
			select_ticket.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick( View v ) 
					{
						// Opening tickets is blocked with a dialog while the application reports
						// an update, because old and new question rows coexist until the import
						// finishes.
						if(((QutoApplication)getActivity().getApplication()).isTicketsUpdate())
						{
							AlertDialog.Builder builder = new AlertDialog.Builder( getActivity())
							.setMessage(res.getString(R.string.wait_tickets_update))
							.setPositiveButton ("OK",  new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
										
								}
							});
							builder.show();
						}
						else
						{
							Intent ticket_list_Intent   = new Intent( getActivity().getApplicationContext(),ExamTicketsListActivity.class );
							getActivity().startActivity( ticket_list_Intent );
						}
					}
				}
			);
			
		   Button begin_exam = (Button)view.findViewById( R.id.begin_exam );
		   begin_exam.setOnClickListener
			(
			new View.OnClickListener()
			{
				@Override
				public void onClick( View v ) 
				{
					if(((QutoApplication)getActivity().getApplication()).isTicketsUpdate())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder( getActivity())
						.setMessage(res.getString(R.string.wait_tickets_update))
						.setPositiveButton ("OK",  new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
									
							}
						});
						builder.show();
					}
					else
					{
						Bundle tick  = new Bundle();
						// nextInt(40) yields 0 to 39, so the random ticket is 1 to 40; for
						// example, 17 gives ticket 18.
						tick.putInt( "ticket_number", new Random().nextInt( 40 ) + 1 );
						tick.putBoolean( "is_training", false );
						Intent ticket_exam_Intent   = new Intent( getActivity().getApplicationContext(),ExamTicketActivity.class );
						ticket_exam_Intent.putExtras( tick );
						getActivity().startActivity( ticket_exam_Intent );
					}
				}
			}
			);
			
			// Restores the toolbar state if an update started from an earlier view is still
			// running.
			if(((QutoApplication)getActivity().getApplication()).isTicketsUpdate())
			{
				MainActivity.SetButtonVisible( false );
				MainActivity.SetProgressVisible( true );
			}
			else
			{
				MainActivity.SetButtonVisible( true );
				MainActivity.SetProgressVisible( false );
			}
		return view;
	}
	
	private void UpdateTickets( Context c )
	{
		(new CheckUpdatesTicketsTask( c ) ).execute();
	}	
	/**
	 * Decides whether an update is needed without downloading tickets. It reads only a response
	 * header and the local settings file, then leaves the choice to the user in onPostExecute.
	 */
	public class CheckUpdatesTicketsTask extends AsyncTask< Void, Void, Void >
	{
		Context context;
		public CheckUpdatesTicketsTask( Context c )
		{
			context = c;
		}
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute(); 

			MainActivity.SetButtonVisible( false );
			MainActivity.SetProgressVisible( true );

		}
		
		@Override
		protected Void doInBackground( Void... params ) 
		{	
			
			need_to_upgrade = 0;
			try
			{
				URL url = new URL( context.getResources().getString( R.string.pdd_url ) );
				URLConnection ucon = url.openConnection();
				// Two-second limits keep the check short. The header read below is what actually
				// connects to the server.
				ucon.setConnectTimeout( 2000 );
				ucon.setReadTimeout( 2000 );
				// Without a network the check ends with need_to_upgrade still 0, so onPostExecute
				// treats it as "no update".
				if( !SplashActivity.IsConnectedToNetwork( context ) )
				{
					return null;
				};
				// Up to three attempts, stopping at the first one that does not throw.
				for( int i=0; i<3; i++ )
				{
					try
					{
						server_Last_Modified = ucon.getHeaderField( getResources().getString( R.string.last_modified_header ) );
						break;
					}
					catch( Exception e )
					{
					};
				};
				if( server_Last_Modified == null || server_Last_Modified.length()==0 )
				{
					return null;
				};
    
				InputStream is = null;
				try
				{
					is = context.openFileInput( getResources().getString( R.string.settings_file_name ) );
				}
				catch( Exception e )
				{
					// If the settings file cannot be opened, SplashActivity.copySettings is run
					// and the file is opened again. A second failure lands in the outer catch.
					SplashActivity.copySettings( context );
					is = context.openFileInput( getResources().getString( R.string.settings_file_name ) );
				};
	
				if( is != null )
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance( );
					DocumentBuilder docb = dbf.newDocumentBuilder();
					Document document = docb.parse( is );
					is.close();
					Element element = document.getDocumentElement();
					element.normalize();
					Node settings = document.getElementsByTagName( "app" ).item( 0 );
					Node ticket_modified = null;
					// the node holding the tickets timestamp sits at a different child index depending on the API level
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
					{
						ticket_modified = settings.getChildNodes().item( 7 );
					}
					else
					{
						ticket_modified = settings.getChildNodes().item( 4 );
					};
					client_Last_Modified = ticket_modified.getAttributes().getNamedItem( "updated" ).getNodeValue();	
					Log.i( "server_Last_Modified", server_Last_Modified );
					Log.i( "client_Last_Modified", client_Last_Modified );
					need_to_upgrade=0;
					// Any case-insensitive difference counts as an update, not only a newer server
					// value. The new value goes into the parsed node at once so settingsString
					// carries it, but nothing reaches the file yet.
					if( !server_Last_Modified.equalsIgnoreCase( client_Last_Modified ) )
					{
						need_to_upgrade = 1;
						client_Last_Modified = server_Last_Modified;	
						ticket_modified.getAttributes().getNamedItem( "updated" ).setNodeValue( client_Last_Modified );
					}
					settingsString = SplashActivity.getStringFromNode( settings );
					Log.i( "settings_string", settingsString );
				};
	
			}
			catch( Exception e )
			{
				// Failures are only logged and the task returns normally, so onPostExecute handles
				// the run like any other.
				BugSenseHandler.log( "exception", e );
			}
			catch( Error e )
			{
				BugSenseHandler.log( "error", new Exception( e ) );
			}
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result ) 
		{
			MainActivity.SetButtonVisible( true );
			MainActivity.SetProgressVisible( false );
			// With no attached activity the dialog cannot be shown, so that case falls to the else
			// branch and is recorded as already updated.
			if( need_to_upgrade==1 && getActivity()!=null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( getActivity())
				.setMessage( res.getString(R.string.there_are_tickets_update) )
				.setPositiveButton ( res.getString(R.string.update), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						new UpdateTicketsTask( context ).execute();
					}
				})
				.setNegativeButton( res.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which ) 
					{
						// Declining still marks tickets as handled and tells the application that
						// the update phase is over.
						QutoApplication.TicketsAlreadyUpdated = true;
						((QutoApplication)context.getApplicationContext()).finishTicketsUpdating();
					}
				} );
				builder.show();
			}
			else
			{
				QutoApplication.TicketsAlreadyUpdated =true;
				if( explicit_update )
				{
					Toast.makeText( context, res.getString(R.string.no_updates), Toast.LENGTH_SHORT  ).show();
				};
			};
			explicit_update = false;
		};

	}

	/**
	 * Imports the full ticket feed as a single replacement, keyed on the highest question id that
	 * existed before the import started.
	 */
	public class UpdateTicketsTask extends AsyncTask<Void, Integer, Void> 
	{
		private Context context;
		// the last question id before the update; a failed update keeps the questions up to it
		private String[] old_questions;
		private boolean failed;
		UpdateTicketsTask( Context c )
		{
			context = c;
		}
		@Override
		public void onPreExecute()
		{
			super.onPreExecute(); 

			MainActivity.SetButtonVisible( false );
			MainActivity.SetProgressVisible( true );
			// Posts the progress notification and flags the application as updating, which blocks
			// the exam buttons until onPostExecute clears the flag.
			notificationManager.notify( -15, notification );
			((QutoApplication)ExamFragment.this.getActivity().getApplication()).NotifyTicketsUpdating();
			Log.i( "start_loading_tickets", "" );

		}
		
		@Override 
		protected Void doInBackground( Void... params )
		{

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			try 
			{
				
				   URL url = new URL( res.getString(R.string.pdd_url));
				   HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				   urlConnection.setConnectTimeout(5000);
				   urlConnection.setReadTimeout(5000);
				  
				   if( !SplashActivity.IsConnectedToNetwork( context ) )
				   {
						// Thrown only to reach the catch below, which marks the run as failed
						// before any rows change.
						throw new Exception();
				   };
				   
				   InputStream is = null;
				   // Up to three attempts to open the stream. If all three fail, is stays null and
				   // parsing it throws into the catch.
				   for( int i=0; i<3; i++ )
				   {
					   try
					   {
						   is = urlConnection.getInputStream();
						   break;
					   }
					   catch( Exception e )
					   {
						   
					   }
				   };
					  
				   db = dbf.newDocumentBuilder();
				   Document doc = db.parse(is);
				   is.close();
				   urlConnection.disconnect();
			       doc.getDocumentElement().normalize();
			       
				   NodeList tickets_List = doc.getElementsByTagName("ticket");
			       Log.i( "finish_loading_tickets", "" );
			       // Reads the largest question id before inserting, for example 120. The cleanup
			       // and rollback below rely on new rows getting ids above it.
			       Cursor last = context.getContentResolver().query( CatalogProvider.QUESTIONS, new String[] { "max(_id)" }, null, null, null );
			       last.moveToFirst();
			       old_questions = new String[] { String.valueOf( last.getLong( 0 ) ) };
			       last.close();
			       int number_of_tickets = tickets_List.getLength();
			       for (int i = 0; i < tickets_List.getLength(); i++)
			       {
			          Log.i("debug","parse_ticket "+i);
			          Node nNode = tickets_List.item( i );
			          int ticket_Number = Integer.valueOf( nNode.getAttributes().getNamedItem("number").getNodeValue() );
			          ExamFragment.this.parseTicket( ticket_Number, nNode, context );
			          // Percent of tickets done; for example, the 5th of 20 tickets gives 25.
			          publishProgress( (int)((i+1)*100.0/number_of_tickets) );
			       }
			       // Old rows, with ids up to the saved maximum, are removed only after every
			       // ticket has been inserted, so old questions stay available until the import
			       // completes.
			       context.getContentResolver().delete( CatalogProvider.QUESTIONS, "_id <= ?", old_questions );
			       context.getContentResolver().delete( CatalogProvider.ANSWERS, "question_id <= ?", old_questions );
			       byte[] buffer = settingsString.getBytes();
			       FileOutputStream fout;
			       try
			       {
			    	   fout = context.openFileOutput( res.getString( R.string.settings_file_name ) , Context.MODE_PRIVATE );
				       fout.write( buffer );
				       fout.close();
			       }
			       catch( IOException ioe )
			       {
			    	   Log.i( "settings_string", settingsString );
			    	   BugSenseHandler.log( "can't write tickets update time", ioe );
			       }
			       
			} 
			catch (Exception | Error e)
			{
				// Any exception or Error, including those raised by addRow, deletes the rows newer
				// than the saved maximum. If the failure came before that maximum was read,
				// nothing is deleted.
				failed = true;
				if( old_questions != null )
				{
					context.getContentResolver().delete( CatalogProvider.QUESTIONS, "_id > ?", old_questions );
					context.getContentResolver().delete( CatalogProvider.ANSWERS, "question_id > ?", old_questions );
				}
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate( Integer... values ) 
		{
			Log.i( "progress_tickets", values[0].toString() );
			notification.contentView.setProgressBar( R.id.title_progress, 100, values[0], false );
			notificationManager.notify( -15, notification );
		};
		
		@Override
		protected void onPostExecute( Void result ) 
		{
			notificationManager.cancel( -15 );
			// A failed run leaves TicketsAlreadyUpdated false; either way the application's
			// updating flag is cleared, which unblocks the exam buttons.
			QutoApplication.TicketsAlreadyUpdated = !failed;
			((QutoApplication)context.getApplicationContext()).finishTicketsUpdating();
			try
			{
				MainActivity.SetButtonVisible( true );
				MainActivity.SetProgressVisible( false );
			}
			catch( Exception e )
			{
				BugSenseHandler.log( "exception", e );
			}
			Toast.makeText( context, res.getString(failed ? R.string.error_loading_data : R.string.tickets_update_completed), Toast.LENGTH_SHORT ).show();
		}

	}
	
	/**
	 * Each child of a ticket node is one question. Its first three children are, in order, the
	 * text, the hint and the answer list, which carries the correct-answer attribute; each answer
	 * supplies its text and a sort number. A missing image attribute is stored as "-".
	 */
	private void  parseTicket( int ticket_Number, Node nNode, Context context )
	{
			NodeList questions = nNode.getChildNodes();
			for( int i=0; i<questions.getLength(); i++ )
			{
				int number_Of_Question = Integer.valueOf( questions.item(i).getAttributes().getNamedItem("number").getNodeValue() );
				Node image_u = questions.item(i).getAttributes().getNamedItem("image");
				String image_url = "-";
				if (image_u!=null)
				{
					image_url=questions.item(i).getAttributes().getNamedItem("image").getNodeValue();
				};
				Node text_Node = questions.item(i).getFirstChild();
				String text = text_Node.getFirstChild().getNodeValue();
				Node hint_Node = text_Node.getNextSibling();
				String hint = hint_Node.getFirstChild().getNodeValue();
				Node _answers = hint_Node.getNextSibling();		
				int right_Answer = Integer.valueOf( _answers.getAttributes().getNamedItem("correct").getNodeValue() );	
				NodeList answer_List = _answers.getChildNodes();
				String[] answers = new String[answer_List.getLength()];
				int[]    answer_Numbers = new int[answer_List.getLength()];
				for( int k=0; k<answer_List.getLength(); k++ )
				{
					answers[k] = answer_List.item(k).getFirstChild().getNodeValue();
					answer_Numbers[k] = Integer.valueOf( answer_List.item(k).getAttributes().getNamedItem("sort").getNodeValue());
				};
				 
				addRow( ticket_Number, image_url, text, hint, right_Answer, answers, answer_Numbers, number_Of_Question, context );
			}
		
	};
	   
    /**
     * Inserts the question, takes its new id from the last segment of the returned URI, then
     * inserts each answer linked to that id. Failures are rethrown as Errors so they pass through
     * parseTicket to UpdateTicketsTask's rollback.
     */
    private void addRow( int ticket_Number, String url, String _question, String hint, int Right, String[] answers, int[] answer_Numbers, int number_Of_Question, Context context )
	{
       ContentValues cv = new ContentValues();
       cv.put( "value", _question);
	   cv.put( "image_url", url);
	   cv.put( "right_answer", Right);
	   cv.put( "hint", hint);
	   cv.put( "ticket_number", ticket_Number );
	   cv.put( "sort", number_Of_Question ); 
	    
	   long question_id;
		try 
		{
			question_id = Long.valueOf( 
					context.getContentResolver().insert( 
							CatalogProvider.QUESTIONS, cv).getLastPathSegment() );
		} 
		catch (Exception e1)
		{
			throw new Error( e1.fillInStackTrace() );
		};
		for( int i=0; i<answers.length; i++ )
		{
		 cv = new ContentValues();
		 cv.put( "value", answers[i] );
		 cv.put( "question_id", question_id );
		 cv.put( "number", answer_Numbers[i] );
		 try 
		 {
			 context.getContentResolver().insert( CatalogProvider.ANSWERS, cv);	
		 } 
		 catch (Exception e1)
		 {
			 throw new Error( e1.fillInStackTrace() );
		 };
		};
	}
}
