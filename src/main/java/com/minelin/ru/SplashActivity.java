package com.minelin.ru;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

import ru.rambler.common.ad.AdView;

/**
 * The launcher. On the first start it creates the database from the bundled copy, loads the
 * bundled brands and tickets and copies the settings; then the full-screen banner's handler opens
 * MainActivity.
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);

		SQLiteDataProvider dataProvider = new SQLiteDataProvider(getApplicationContext());
		try {
			dataProvider.createDataBase();
		} catch (IOException e) {
			throw new Error(e);
		}
		dataProvider.close();

		// A database that already holds brands was filled by an earlier start.
		Cursor brands = getContentResolver().query(CatalogProvider.BRANDS, new String[] { "_id" }, null, null, null);
		if (brands.getCount() == 0) {
			new BrandsParser(getApplicationContext()).parse();
			new TicketsParser(getString(R.string.pdd_url), getApplicationContext()).parse();
			copySettings(getApplicationContext());
		}
		brands.close();

		AdsHelper.setupFullscreenBanner(this, (AdView) findViewById(R.id.splash_banner), null);
	}

	public static boolean IsConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Copies assets/Settings.xml into the app's file of that name, replacing what is there.
	 */
	public static void copySettings(Context context) {
		try {
			InputStream in = context.getAssets().open("Settings.xml");
			FileOutputStream out = context.openFileOutput(context.getString(R.string.settings_file_name), Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	/**
	 * The node as XML text, its whitespace kept, since the settings are read back by child
	 * position.
	 */
	public static String getStringFromNode(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new Error(e);
		}
	}
}
