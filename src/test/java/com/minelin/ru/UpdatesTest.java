/*
 * Exercises the network updates against bodies served by ContentRule. These cover a brand's car
 * catalog, the car screen built from it, the two news feeds, the exam tickets, and the update of
 * every brand started from the leaks screen. The third argument to content.put acts as the
 * Last-Modified time in seconds: ticketsUpdate finds 1000 stored in Settings.xml as 00:16:40 GMT.
 * A repeat with the same value must report no updates. Tests wait on their results with
 * App.waitFor, then read the tables back through the count and id helpers.
 */
package com.minelin.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

	private static final String AUDI = "http://catalog-app.example/catalog/audi.xml";
	private static final String PHOTO = "http://catalog-app.example/img/a4-b9.png";

	@Rule
	public ContentRule content = new ContentRule();

	/**
	 * The application context, used for intents, resolver queries and system services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds one subgeneration with one image, one modification and two packagings. The first
	 * packaging's href is built from the name with spaces turned into hyphens, while the second's
	 * is the same for every subgeneration. generation is the text after the first space, so a name
	 * "X Y" gives "Y".
	 */
	private static String subgeneration(String name, String years) {
		return "<subgeneration name=\"" + name + "\" href=\"http://catalog-app.example/cars/" + name.replace(' ', '-')
				+ "\" image2x=\"\" price=\"от 1 900 000\" generation=\"" + name.substring(name.indexOf(' ') + 1) + "\" years=\"" + years + "\">"
				+ "<images><image sort=\"1\" image=\"" + PHOTO + "\" image2x=\"" + PHOTO + "\"/></images>"
				+ "<modifications><modification name=\"2.0 TFSI\" description=\"190 л.с.\">"
				+ "<packaging name=\"Sport\" href=\"http://catalog-app.example/pack/" + name.replace(' ', '-') + "\" price=\"2 100 000\"/>"
				+ "<packaging name=\"Design\" href=\"http://catalog-app.example/pack/d\" price=\"2 300 000\"/>"
				+ "</modification></modifications></subgeneration>";
	}

	/**
	 * Wraps the given model elements in a brand root, after the XML declaration.
	 */
	private static String catalog(String... models) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><brand>" + String.join("", models) + "</brand>";
	}

	/**
	 * Counts the rows of a table under an optional where clause; null counts every row.
	 */
	private int count(Uri table, String where) {
		Cursor c = app.getContentResolver().query(table, null, where, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Returns the _id of the first matching row, so a matching row must exist.
	 */
	private int id(Uri table, String where) {
		Cursor c = app.getContentResolver().query(table, new String[] { "_id" }, where, null, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	/**
	 * Opens the car list for the brand at index 1, with the catalog URL the rule serves.
	 */
	private CarListActivity openAudi() {
		Intent intent = new Intent(app, CarListActivity.class).putExtra("url", AUDI).putExtra("index", 1).putExtra("brand_name", "Audi");
		return App.open(intent, CarListActivity.class).get();
	}

	private CarActivity openCar(int subgeneration) {
		return App.open(new Intent(app, CarActivity.class).putExtra("subgeneration_id", subgeneration), CarActivity.class).get();
	}

	/**
	 * Waits until the latest toast carries exactly this text.
	 */
	private static void waitForToast(String text) {
		App.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void brandCatalogSync() throws Exception {
		// Two models with three subgenerations in all, which gives three images, three
		// modifications and six packagings.
		String a4 = "<model name=\"A4\">" + subgeneration("A4 B8", "2007-2015") + subgeneration("A4 B9", "2015-2020") + "</model>";
		String a6 = "<model name=\"A6\">" + subgeneration("A6 C7", "2011-2018") + "</model>";
		content.put(AUDI, catalog(a4, a6), 1000);
		App.startMain();
		CarListActivity list = openAudi();
		ListView rows = list.getListView();
		// Five rows: one per model and one per subgeneration, so 2 + 3.
		App.waitFor(() -> rows.getAdapter().getCount() == 5);
		assertEquals("A4", rows.getAdapter().getItem(0));
		assertEquals(2, count(CatalogProvider.MODELS, "brand_id = 1"));
		assertEquals(3, count(CatalogProvider.IMAGES, null));
		assertEquals(6, count(CatalogProvider.PACKAGING, null));

		// The same Last-Modified again: nothing to do.
		list.findViewById(R.id.web_layout_top_bar_button_reload).performClick();
		// The same Last-Modified of 1000 comes back, so the reload finds nothing to do and the
		// subgeneration count stays 3.
		waitForToast("Обновлений нет");
		assertEquals(3, count(CatalogProvider.SUBGENERATIONS, null));

		// A6 leaves the catalog: the open B9 screen, whose id is the A6 model's, stays.
		int b9 = id(CatalogProvider.SUBGENERATIONS, "name = 'A4 B9'");
		assertEquals(b9, id(CatalogProvider.MODELS, "name = 'A6'"));
		CarActivity car = openCar(b9);
		// A newer Last-Modified of 2000 makes the reload fetch the body again.
		content.put(AUDI, catalog(a4), 2000);
		list.findViewById(R.id.web_layout_top_bar_button_reload).performClick();
		// Three rows remain: the remaining model and its two subgenerations.
		App.waitFor(() -> rows.getAdapter().getCount() == 3);
		assertFalse(car.isFinishing());

		// B8 leaves the catalog; the open B8 screen closes.
		int b8 = id(CatalogProvider.SUBGENERATIONS, "name = 'A4 B8'");
		CarActivity car8 = openCar(b8);
		// Only b9 stays, with new years, so it is kept in place while b8 is removed.
		content.put(AUDI, catalog("<model name=\"A4\">" + subgeneration("A4 B9", "2015-2021") + "</model>"), 3000);
		list.findViewById(R.id.web_layout_top_bar_button_reload).performClick();
		App.waitFor(() -> rows.getAdapter().getCount() == 2);
		assertTrue(car8.isFinishing());
		assertEquals("Модель удалена из каталога", ShadowToast.getTextOfLatestToast());
		// Afterwards there is one model, one subgeneration with the new years, one modification,
		// its two packagings and one image.
		assertEquals(1, count(CatalogProvider.MODELS, null));
		assertEquals(1, count(CatalogProvider.SUBGENERATIONS, "years = '2015-2021'"));
		assertEquals(1, count(CatalogProvider.SUBGENERATIONS, null));
		assertEquals(1, count(CatalogProvider.MODIFICATIONS, null));
		assertEquals(2, count(CatalogProvider.PACKAGING, null));
		assertEquals(1, count(CatalogProvider.IMAGES, null));

		// A4 leaves for A5: the open screen of its B9 closes.
		CarActivity car9 = openCar(b9);
		// A model with a new name replaces the old one, so the old model and its b9 subgeneration
		// are removed.
		content.put(AUDI, catalog("<model name=\"A5\">" + subgeneration("A5 F5", "2016-2024") + "</model>"), 4000);
		list.findViewById(R.id.web_layout_top_bar_button_reload).performClick();
		App.waitFor(() -> "A5".equals(rows.getAdapter().getItem(0)));
		assertTrue(car9.isFinishing());

		// Opened again the same day, the list does not ask the server.
		Intent intent = new Intent(app, CarListActivity.class).putExtra("url", AUDI).putExtra("index", 1).putExtra("brand_name", "Audi");
		// Only create is run. Because this brand was already fetched the same day, no update
		// starts and the header progress stays hidden.
		CarListActivity again = Robolectric.buildActivity(CarListActivity.class, intent).create().get();
		assertEquals(View.GONE, again.findViewById(R.id.progressinheader).getVisibility());
		assertFalse(((QutoApplication) again.getApplication()).isBrandUpdating(1));

		// A run that finds no Last-Modified restores this brand's screen and drops its notification.
		Intent bmwIntent = new Intent(app, CarListActivity.class).putExtra("url", "http://catalog-app.example/catalog/bmw.xml").putExtra("index", 2).putExtra("brand_name", "BMW");
		CarListActivity bmw = App.open(bmwIntent, CarListActivity.class).get();
		QutoApplication quto = (QutoApplication) bmw.getApplication();
		// Brand 2 is marked as updating and its screen is set up the way a running update shows
		// it, so only the task's end can restore it.
		quto.AddUpdatingBrand(2);
		bmw.findViewById(R.id.progressinheader).setVisibility(View.VISIBLE);
		bmw.findViewById(R.id.web_layout_top_bar_button_reload).setVisibility(View.GONE);
		// The task runs by hand on a brand whose URL this test never registers, so no
		// Last-Modified comes back.
		CarListActivity.UpdateBrandTask task = bmw.new UpdateBrandTask(bmw);
		task.execute(2);
		App.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertFalse(quto.isBrandUpdating(2));
		assertEquals(View.VISIBLE, bmw.findViewById(R.id.web_layout_top_bar_button_reload).getVisibility());
		assertEquals(View.GONE, bmw.findViewById(R.id.progressinheader).getVisibility());
		// The notification is looked up under id 2, the brand's index.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));

		// The progress notification shows its title.
		android.app.Notification shown = new QutoTools.QutoNotificationBuilder(bmw).setTitle("Обновление BMW").setIcon(R.drawable.ic_stat_downloadicon)
				.setIntent(android.app.PendingIntent.getActivity(app, 0, bmwIntent, 0)).build();
		// The notification is built straight from the builder, and its RemoteViews are applied
		// into a throwaway parent to reach the title view.
		View title = shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.title_text);
		assertEquals("Обновление BMW", ((TextView) title).getText().toString());
	}

	@Test
	public void carScreen() throws Exception {
		// A 40 by 20 PNG is served as the photo, so the car screen can load it and cache it.
		content.put(PHOTO, ContentRule.png(40, 20), 1000);
		content.put(AUDI, catalog("<model name=\"A4\">" + subgeneration("A4 B9", "2015-2020") + "</model>"), 1000);
		App.startMain();
		ListView rows = openAudi().getListView();
		// Two rows: the model and its one subgeneration.
		App.waitFor(() -> rows.getAdapter().getCount() == 2);

		int b9 = id(CatalogProvider.SUBGENERATIONS, "name = 'A4 B9'");
		CarActivity car = openCar(b9);
		assertEquals("A4 B9", ((TextView) car.findViewById(R.id.header_title)).getText().toString());
		// The generation and years attributes are shown together in brackets.
		assertEquals("(B9, 2015-2020)", ((TextView) car.findViewById(R.id.car_generation)).getText().toString());
		LinearLayout dots = (LinearLayout) car.findViewById(R.id.image_count);
		// One dot per image, checked once the gallery has loaded.
		App.waitFor(() -> dots.getChildCount() == 1);
		// The cache root is external when storage is mounted and internal otherwise, followed by
		// upcache/imagecache.
		String cache = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? app.getExternalCacheDir() : app.getCacheDir())
				+ "/upcache/imagecache";
		assertTrue(QutoTools.getImageFile(cache, PHOTO, false, Bitmap.CompressFormat.PNG).exists());

		LinearLayout modifications = (LinearLayout) car.findViewById(R.id.modifs_container);
		assertEquals("2.0 TFSI", ((TextView) modifications.getChildAt(1)).getText().toString());
		// The third child's text is 12 sp, that is 12 times scaledDensity in pixels; at
		// scaledDensity 2 that is 24 px.
		assertEquals(12 * app.getResources().getDisplayMetrics().scaledDensity, ((TextView) modifications.getChildAt(2)).getTextSize(), 0.01f);
		// The first FrameLayout among the children is taken as the first packaging row; the loop
		// relies on one being there.
		FrameLayout sport = null;
		for (int i = 0; sport == null; i++)
			if (modifications.getChildAt(i) instanceof FrameLayout)
				sport = (FrameLayout) modifications.getChildAt(i);
		assertEquals("Sport", ((TextView) sport.getChildAt(0)).getText().toString());
		App.tap(sport);
		Intent page = App.nextStarted();
		assertEquals(CarWebViewActivity.class.getName(), page.getComponent().getClassName());
		// The href gets ?noheader added, and the title joins the modification and packaging names
		// with two spaces.
		assertEquals("http://catalog-app.example/pack/A4-B9?noheader", page.getStringExtra("href"));
		assertEquals("2.0 TFSI  Sport", page.getStringExtra("title"));

		// With an id that is not in the table, the screen finishes and toasts that the model is
		// updating.
		CarActivity unknown = openCar(9999);
		assertTrue(unknown.isFinishing());
		assertEquals("Модель обновляется", ShadowToast.getTextOfLatestToast());
	}

	private static final String JOURNAL = "http://feeds.example/journal/rss/";
	private static final String TESTDRIVE = "http://feeds.example/journal/testdrive/rss/";

	/**
	 * One item per name. The link and enclosure are built from the name, and the pubDate day is 10
	 * plus the name's length. For example, a 9-letter name gives day 19, newer than a 5-letter one
	 * at 15, so the longer name is listed first.
	 */
	private static String rss(String... items) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		for (String item : items)
			rss.append("<item>\n<title>").append(item).append("</title>\n<description>Текст</description>\n<author>Редакция</author>\n")
					.append("<link>http://catalog-app.example/journal/").append(item).append("</link>\n")
					.append("<enclosure url=\"http://catalog-app.example/img/").append(item).append(".png\" type=\"image/png\"/>\n")
					.append("<pubDate>Tue, ").append(10 + item.length()).append(" Dec 2026 10:00:00 +0300</pubDate>\n</item>\n");
		return rss.append("</channel>\n</rss>\n").toString();
	}

	/**
	 * Returns the text of the button at the given index in the first row of the news fragment's
	 * layout.
	 */
	private static String button(View news, int index) {
		return ((Button) ((LinearLayout) ((LinearLayout) news).getChildAt(0)).getChildAt(index)).getText().toString();
	}

	@Test
	public void newsFeeds() throws Exception {
		content.put(JOURNAL, rss("sedan", "crossover"), 1000);
		content.put(TESTDRIVE, rss("wagon"), 1000);
		MainActivity main = App.startMain().get();
		main.mTabHost.setCurrentTabByTag("News");
		App.idle();
		QutoApplication quto = (QutoApplication) main.getApplication();
		// Waits until the application reports no news update running.
		App.waitFor(() -> !quto.isNewsUpdate());
		View news = main.getSupportFragmentManager().findFragmentByTag("News").getView();
		// Two journal items and one test-drive item, all unread; the tab shows their total, 3.
		assertEquals("Журнал (2)", button(news, 0));
		assertEquals("Тест-драйвы (1)", button(news, 1));
		TextView tab = (TextView) main.mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_text);
		assertEquals("Журнал (3)", tab.getText().toString());

		android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) news.findViewById(R.id.recycler_view);
		assertEquals("crossover", ((TextView) list.getChildAt(0).findViewById(R.id.feed_title)).getText().toString());
		// Opening an item marks it read, so the journal button drops to 1 and the tab to 2.
		App.tap(list.getChildAt(0));
		Intent page = App.nextStarted();
		assertEquals(FeedWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://catalog-app.example/journal/crossover?noheader", page.getStringExtra("href"));
		assertEquals("Журнал (1)", button(news, 0));
		assertEquals("Журнал (2)", tab.getText().toString());

		// Read again: nothing repeats; a malformed feed is reported.
		content.put(TESTDRIVE, "<rss><channel><item>", 2000);
		main.findViewById(R.id.web_layout_top_bar_button_reload).performClick();
		App.waitFor(() -> !quto.isNewsUpdate());
		assertEquals(3, count(CatalogProvider.FEEDS, null));
		assertEquals("Не удалось установить соединение с сервером", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void ticketsUpdate() throws Exception {
		// One ticket with one question and two answers, the second of them correct.
		String tickets = "<tickets><ticket number=\"1\"><question number=\"1\"><text>Новый вопрос</text><hint>Новая подсказка</hint>"
				+ "<answers correct=\"2\"><answer sort=\"1\">Да</answer><answer sort=\"2\">Нет</answer></answers></question></ticket></tickets>";
		content.put("http://catalog-app.example/pdd/pdd.xml", tickets, 1000);
		MainActivity main = App.startMain().get();
		main.mTabHost.setCurrentTabByTag("Exam");
		// Opening the exam tab finds an update and asks about it in a dialog first.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.there_are_tickets_update), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(main.getString(R.string.tickets_update_completed));
		// The new file replaces the earlier tickets: there is now one question, it has the new
		// hint, and it has two answers.
		assertEquals(1, count(CatalogProvider.QUESTIONS, null));
		assertEquals(1, count(CatalogProvider.QUESTIONS, "hint = 'Новая подсказка'"));
		assertEquals(2, count(CatalogProvider.ANSWERS, null));
		FileInputStream in = new FileInputStream(new File(app.getFilesDir(), "Settings.xml"));
		String settings = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		// 1000 seconds after the epoch is 00:16:40 GMT, stored in HTTP date form.
		assertTrue(settings, settings.contains("updated=\"Thu, 01 Jan 1970 00:16:40 GMT\""));

		// The same Last-Modified again gives the no-updates toast and leaves the tables as they
		// were.
		main.findViewById(R.id.web_layout_top_bar_button_reload).performClick();
		waitForToast(main.getString(R.string.no_updates));
		assertEquals(1, count(CatalogProvider.QUESTIONS, null));

		// A tickets file that breaks off is reported, and the tickets stay as they were.
		content.put("http://catalog-app.example/pdd/pdd.xml", "<tickets><ticket number=\"1\"><question number=\"1\"><text>Обрыв</text></question></ticket></tickets>", 2000);
		main.findViewById(R.id.web_layout_top_bar_button_reload).performClick();
		// Waits for a dialog other than the first one, which is the new prompt to update.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(main.getString(R.string.error_loading_data));
		assertEquals(1, count(CatalogProvider.QUESTIONS, "hint = 'Новая подсказка'"));
		assertEquals(2, count(CatalogProvider.ANSWERS, null));
	}

	@Test
	public void leaksButtonUpdatesEveryBrandInTurn() throws Exception {
		// Three brands are served, each with one model and one subgeneration, all at Last-Modified
		// 1000.
		for (String brand : new String[] { "audi", "bmw", "lada" })
			content.put("http://catalog-app.example/catalog/" + brand + ".xml",
					catalog("<model name=\"" + brand + " 1\">" + subgeneration(brand + " I", "2020-2024") + "</model>"), 1000);
		App.startMain();
		LeaksActivity leaks = updateAll();
		// While the run is going, back is held and the screen does not finish.
		assertFalse(back(leaks));
		// Each brand gets an updated value once its turn in the run is done.
		App.waitFor(() -> count(CatalogProvider.BRANDS, "updated IS NOT NULL") == 3);
		assertEquals(3, count(CatalogProvider.MODELS, null));
		App.waitFor(() -> back(leaks));

		// Again, with nothing new: once the run is done, no brand's notification is left.
		LeaksActivity again = updateAll();
		App.waitFor(() -> back(again));
		// The second run finds nothing new; once back can finish the screen, no notification is
		// left.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	private LeaksActivity updateAll() {
		LeaksActivity leaks = App.open(new Intent(app, LeaksActivity.class), LeaksActivity.class).get();
		((LinearLayout) ((android.view.ViewGroup) leaks.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		// The first child of the screen's first layout is the update-all button. The positive
		// button of the dialog it opens starts the run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		return leaks;
	}

	/** Back, which the screen holds while an update-all runs; true once it finishes. */
	private static boolean back(LeaksActivity leaks) {
		// Down and up are both sent, making one full key press.
		leaks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		leaks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return leaks.isFinishing();
	}
}
