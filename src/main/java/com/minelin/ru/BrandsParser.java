/*
 * Reads brands.xml from the assets and inserts one row into CatalogProvider.BRANDS for each brand
 * element under the brands root. The constructor opens the stream, and parse consumes it and
 * closes it, so each instance parses once.
 */
package com.minelin.ru;

import android.content.ContentValues;
import android.content.Context;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;

import org.xml.sax.Attributes;

public class BrandsParser {
    InputStream stream;
    Context mContext;

    public BrandsParser(Context context)
    {
        try {
            stream = context.getAssets().open("XML/brands.xml");
        } catch (Exception e) {
            // A failure to open the asset is turned into an Error, so no parser is created without
            // a stream.
            throw new Error();
        }
        mContext = context;
    }

    public void parse()
    {
        RootElement root = new RootElement("brands");
        Element brand = root.getChild("brand");
        brand.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                // An attribute that is missing is stored as a null value in its column.
                ContentValues cv = new ContentValues();
                cv.put("name", attributes.getValue("name"));
                cv.put("url", attributes.getValue("href"));
                cv.put("logo_url", attributes.getValue("logo2x"));
                cv.put("type", attributes.getValue("type"));
                // is_empty is 1 whenever the empty attribute is present, whatever its value, and 0
                // when it is absent.
                cv.put("is_empty", attributes.getValue("empty") == null ? 0 : 1);

                mContext.getContentResolver().insert(CatalogProvider.BRANDS, cv);
                cv.clear();
            }
        });
        try {
            // Rows are inserted while parsing streams, so rows inserted before a parse error stay
            // in place. The error is rethrown wrapped in a RuntimeException.
            Xml.parse(this.stream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
        	try {
        		this.stream.close();
        	} catch (Exception e) {
        	}
        }

    }

}
