/*
 * Covers the exam tab's buttons, the ticket screen in training and exam mode, a ticket with no
 * questions, and the results screen. A ticket's answers travel to ExamResultsActivity as an array
 * of 20 list positions, and the ticket screen reads is_training while the results screen reads
 * is_train.
 */
package com.minelin.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {

	/** Ticket 1's right answers as list positions (pdd.xml, 0-based). */
	private static final int[] RIGHT = { 1, 1, 0, 1, 2, 0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 0 };

	private static Intent ticket(int number, boolean training) {
		return new Intent(RuntimeEnvironment.getApplication(), ExamTicketActivity.class)
				.putExtra("ticket_number", number).putExtra("is_training", training);
	}

	/**
	 * Each listed question's answer is changed by (x + 1) % 2, which always differs from x in the
	 * range 0 to 2; example: question 4's right answer 2 becomes 1.
	 */
	private static Intent results(boolean training, int... wrong) {
		int[] answers = RIGHT.clone();
		for (int question : wrong)
			answers[question] = (answers[question] + 1) % 2;
		return new Intent(RuntimeEnvironment.getApplication(), ExamResultsActivity.class)
				.putExtra("ticket_number", 1).putExtra("is_train", training).putExtra("answers", answers);
	}

	private static void answer(ExamTicketActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// getChildAt counts the list's header views, so the answer position is shifted past them.
		App.tap(list.getChildAt(position + list.getHeaderViewsCount()));
	}

	private static int colour(ExamTicketActivity screen, int id) {
		// The cast holds only while the marker's background is a ColorDrawable.
		return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void examTabButtons() {
		MainActivity main = App.startMain().get();
		main.mTabHost.setCurrentTabByTag("Exam");
		App.idle();
		main.findViewById(R.id.select_ticket).performClick();
		ExamTicketsListActivity grid = App.open(App.nextStarted(), ExamTicketsListActivity.class).get();
		GridView tickets = (GridView) grid.findViewById(R.id.myGrid);
		// 40 tickets; the first cell opens ticket 1 as training.
		assertEquals(40, tickets.getAdapter().getCount());
		tickets.performItemClick(tickets.getChildAt(0), 0, 0);
		Intent training = App.nextStarted();
		assertEquals(1, training.getIntExtra("ticket_number", 0));
		assertTrue(training.getBooleanExtra("is_training", false));

		main.findViewById(R.id.begin_exam).performClick();
		Intent exam = App.nextStarted();
		assertEquals(ExamTicketActivity.class.getName(), exam.getComponent().getClassName());
		assertFalse(exam.getBooleanExtra("is_training", true));
		int number = exam.getIntExtra("ticket_number", 0);
		// Only the range of the exam's ticket number is checked.
		assertTrue(number >= 1 && number <= 40);

		((QutoApplication) main.getApplication()).NotifyTicketsUpdating();
		main.findViewById(R.id.begin_exam).performClick();
		assertEquals(main.getString(R.string.wait_tickets_update), dialogMessage());
		assertEquals(null, App.nextStarted());
	}

	@Test
	public void trainingColoursHintAndTwentyAnswers() {
		App.startMain();
		ExamTicketActivity screen = App.open(ticket(1, true), ExamTicketActivity.class).get();
		assertTrue(((TextView) screen.findViewById(R.id.question_text)).getText().toString().startsWith("Разрешено ли водителю"));
		screen.findViewById(R.id.hint).performClick();
		assertTrue(dialogMessage().startsWith("Водителю запрещается пользоваться телефоном"));

		answer(screen, RIGHT[0]);
		// A right answer colours its marker 0xff5cac70; the wrong answer on question 2 colours it
		// 0xffcf4e34.
		assertEquals(0xff5cac70, colour(screen, R.id.q1));
		answer(screen, RIGHT[1] + 1);
		assertEquals(0xffcf4e34, colour(screen, R.id.q2));
		screen.findViewById(R.id.hint).performClick();
		// The hint text has moved on from the first question's.
		assertTrue(dialogMessage().startsWith("В населённых пунктах"));
		for (int i = 2; i < 20; i++)
			answer(screen, RIGHT[i]);

		// The twentieth answer ends the ticket and starts the results screen with the chosen
		// positions, the wrong one included.
		assertTrue(screen.isFinishing());
		Intent intent = App.nextStarted();
		assertEquals(ExamResultsActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("is_train", false));
		int[] answers = intent.getIntArrayExtra("answers");
		assertEquals(RIGHT[1] + 1, answers[1]);
		assertEquals(RIGHT[19], answers[19]);
	}

	@Test
	public void examCountdownEndsTheTicket() {
		App.startMain();
		ExamTicketActivity screen = App.open(ticket(1, false), ExamTicketActivity.class).get();
		assertEquals("Экзамен", ((TextView) screen.findViewById(R.id.header_title)).getText().toString());
		answer(screen, RIGHT[0]);
		// In exam mode an answered marker turns grey whether or not the answer was right.
		assertEquals(Color.GRAY, colour(screen, R.id.q1));
		// With one second left, the countdown ends at its next tick instead of after the full
		// time.
		screen.time_Left = 1;
		App.waitFor(() -> screen.isFinishing());
		Intent intent = App.nextStarted();
		assertEquals(ExamResultsActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("is_train", true));
		assertEquals(RIGHT[0], intent.getIntArrayExtra("answers")[0]);
		// An unanswered question is sent as 100.
		assertEquals(100, intent.getIntArrayExtra("answers")[1]);
	}

	@Test
	public void aTicketWithoutQuestionsAsksForAnUpdate() {
		App.startMain();
		ExamTicketActivity screen = App.open(ticket(2, true), ExamTicketActivity.class).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogMessage().contains("обновите билеты"));
		// The positive button of the update dialog finishes the ticket screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void examResultsCountTheErrors() {
		App.startMain();
		// One error still passes; two errors fail, and the caption counts them.
		ExamResultsActivity passed = App.open(results(false, 4), ExamResultsActivity.class).get();
		assertEquals("Экзамен пройден", ((TextView) passed.findViewById(R.id.caption1)).getText().toString());

		ExamResultsActivity failed = App.open(results(false, 4, 11), ExamResultsActivity.class).get();
		assertEquals("Экзамен не сдан", ((TextView) failed.findViewById(R.id.caption1)).getText().toString());
		assertEquals("Число ошибок: 2", ((TextView) failed.findViewById(R.id.caption2)).getText().toString());
		ListView list = (ListView) failed.findViewById(R.id.results_list);
		// Only wrongly answered questions are listed: 2 rows after the headers.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
		TextView yours = (TextView) list.getChildAt(1).findViewById(R.id.yours);
		// Question index 4 is shown 1-based as "Вопрос 5", with the chosen answer, the right
		// answer and the comment.
		assertEquals("Вопрос 5", ((TextView) list.getChildAt(1).findViewById(R.id.question_number)).getText().toString());
		assertEquals("Водитель и пассажир на переднем сиденье", yours.getText().toString());
		assertEquals("Водитель и все пассажиры", ((TextView) list.getChildAt(1).findViewById(R.id.right)).getText().toString());
		assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.comments)).getText().toString().startsWith("При движении водитель"));

		// After an exam, training starts a training ticket and reexam starts an exam.
		failed.findViewById(R.id.training).performClick();
		assertTrue(App.nextStarted().getBooleanExtra("is_training", false));
		failed.findViewById(R.id.reexam).performClick();
		assertFalse(App.nextStarted().getBooleanExtra("is_training", true));

		ExamResultsActivity trained = App.open(results(true, 4, 11), ExamResultsActivity.class).get();
		assertEquals("Тренировка завершена", ((TextView) trained.findViewById(R.id.caption1)).getText().toString());
		// After a training the two buttons swap: training starts an exam and reexam a training
		// ticket.
		trained.findViewById(R.id.training).performClick();
		assertFalse(App.nextStarted().getBooleanExtra("is_training", true));
		trained.findViewById(R.id.reexam).performClick();
		assertTrue(App.nextStarted().getBooleanExtra("is_training", false));
	}
}
