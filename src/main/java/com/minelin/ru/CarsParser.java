/*
 * Mirrors one brand's catalog XML feed into the local content provider. The constructor opens the
 * feed URL, and parse reads the whole document, then walks models, their subgenerations, images,
 * modifications and packaging, inserting or updating rows through CatalogProvider URIs. Models are
 * matched by brand and name, and subgenerations by model and href. A matched subgeneration keeps
 * its _id while its child rows are wiped and rebuilt. After each model, subgenerations missing
 * from the feed are deleted; after all models, missing models are deleted with their descendants,
 * and progressHandler receives a percentage after each model.
 */
package com.minelin.ru;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CarsParser {

	/**
	 * Opened in the constructor and closed by the first parse call, so each instance reads the
	 * feed once.
	 */
	private final InputStream stream;
	private final Context mContext;
	/**
	 * Scopes model lookups: concatenated into each models selection and stored as brand_id on each
	 * inserted model.
	 */
	private long brand_id;
	/**
	 * Prefixed to the model name to build each new model's hash column.
	 */
	private final String brandName;
	private final Handler updateReferenceHandler;
	private final Handler progressHandler;
	/**
	 * Holds the _ids of subgeneration rows deleted during parse, whether dropped from a model or
	 * removed with a whole model; getRemovedCarIDs hands out this same list.
	 */
	public ArrayList<Integer> removedSubgenerations = new ArrayList<Integer>();

	/**
	 * The feed is opened at construction, so a bad URL or network failure surfaces here as an
	 * Error wrapping the cause rather than later in parse.
	 */
	public CarsParser(URL Url, Context context, long brand, String Brand_name,
			Handler updateReferenceHandler, Handler progressHandler) {
		try {
			this.stream = Url.openStream();
		} catch (Exception e) {
			throw new Error(e.fillInStackTrace());
		}

		this.mContext = context;
		this.brand_id = brand;
		this.brandName = Brand_name;
		this.updateReferenceHandler = updateReferenceHandler;
		this.progressHandler = progressHandler;
	}
	
	public void parse() {

		NodeList models_List;
		NamedNodeMap model_Map;
		Node nameNode;
		String model_Name;
 
		NodeList subgenerations_List;
		NamedNodeMap subgeneration_Map;
		Node subgeneration_name_node;
		String subgeneration_name;
		String subgeneration_href;
		String subgeneration_image = "";
		String subgeneration_image2x = "";
		String subgeneration_price;
		String subgeneration_generation;
		String subgeneration_years;
		int subgeneration_New = 0;
		Node newNode;

		NodeList images_List;
		NamedNodeMap image_Map;
		Node imageSortNode;
		Node imageHrefNode;
		Node imageHref2xNode;

		NamedNodeMap modifications_Map;
		NodeList modifications_List;
		
		Node modificationNameNode;
		String modification_name;
		String modification_description;
		long modification_ID;

		NodeList packaging_List;
		NamedNodeMap packaging_Map;
		Node packagingNameNode;
		String packaging_name;
		String packaging_href;
		String packaging_price;

		ContentValues modelValues;
		long model_ID;

		ContentValues subgenerationValues;
		long subgeneration_ID;

		ContentValues imageValues;
		ContentValues modificationValues;
		ContentValues packagingValues;
		
		Cursor removedsubs;
		Cursor removedmodels;

		ArrayList<String> modelNames = new ArrayList<String>();
		ArrayList<String> subgenerationHrefs;

		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		try {
			// External entity resolution is turned off before the builder is created from this
			// factory, so entity references in the feed are not fetched from other files or URLs.
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser may not support these features
		}
		DocumentBuilder docb;
		Document doc;

		// Any parse failure returns before the first query, so the database is left as it was; the
		// stream is closed either way.
		try {
			docb = fac.newDocumentBuilder();
			doc = docb.parse(new InputSource(stream));
		} catch (Exception e) {
			return;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}

		doc.getDocumentElement().normalize();

		// Expected shape: each model element has subgeneration children; a subgeneration's first
		// child holds image elements and its last child holds modification elements, each holding
		// packaging elements. Attributes are read from every child visited, so element nodes are
		// expected at each of those levels.
		models_List = doc.getElementsByTagName("model");

		for (int i = 0; i < models_List.getLength(); i++) {

			model_Map = models_List.item(i).getAttributes();

			nameNode = model_Map.getNamedItem("name");
			model_Name = nameNode.getNodeValue();
			
			// The model name is passed as a bound argument; brand_id is a long, so it is
			// concatenated directly.
			Cursor cursor = this.mContext.getContentResolver().query(
					CatalogProvider.MODELS, new String[] { "_id", "name" },
					"brand_id = " + brand_id + " AND name = ?", new String[] { model_Name }, null);

			// More than one row with the same brand and name stops the whole import with an Error
			// carrying the duplicate names.
			if (cursor.getCount() > 1) {

				String s = "";

				for (int z = 0; z < cursor.getCount(); z++) {
					cursor.moveToPosition(z);
					s += cursor.getString(1);
				}

				throw new Error("\u0420\u045f\u0420\u0455\u0420\u0406\u0421\u201a\u0420\u0455\u0421\u0402" + s);
			}
			
			// Recorded whether the model is new or existing, so the final sweep keeps it.
			modelNames.add(model_Name);
			
			if (cursor.getCount() < 1) {

				modelValues = new ContentValues();
				modelValues.put("name", model_Name);
				modelValues.put("brand_id", brand_id);
				// hash is String.hashCode of the joined names; for example, brand B and model M
				// give "BM".hashCode() = 66*31+77 = 2123.
				modelValues.put("hash", (brandName + model_Name).hashCode());

				// CatalogProvider.insert returns the collection URI with the new row id appended,
				// so its last path segment is that id.
				model_ID = Long.valueOf(this.mContext.getContentResolver()
						.insert(CatalogProvider.MODELS, modelValues).getLastPathSegment());

			} else {
				
				cursor.moveToFirst();
				model_ID = cursor.getInt(0);

			}
			cursor.close();
			
			subgenerations_List = models_List.item(i).getChildNodes();
			
			// Created fresh for each model, because the stale-subgeneration sweep below compares
			// only against this model's hrefs.
			subgenerationHrefs =new ArrayList<String>();

			for (int j = 0; j < subgenerations_List.getLength(); j++) {

				subgeneration_Map = subgenerations_List.item(j)
						.getAttributes();

				subgeneration_name_node = subgeneration_Map
						.getNamedItem("name");
				subgeneration_name = subgeneration_name_node.getNodeValue();
				subgeneration_href = subgeneration_Map.getNamedItem("href")
						.getNodeValue();

				// image and image2x are optional: getNamedItem gives null when the attribute is
				// absent, the call on it throws, and the value falls back to an empty string.
				// price, generation and years have no such fallback.
				try {
					subgeneration_image = subgeneration_Map.getNamedItem(
							"image").getNodeValue();
				} catch (Exception e) {
					subgeneration_image = "";
				}

				try {
					subgeneration_image2x = subgeneration_Map.getNamedItem(
							"image2x").getNodeValue();
				} catch (Exception e) {
					subgeneration_image2x = "";
				}

				subgeneration_price = subgeneration_Map.getNamedItem(
						"price").getNodeValue();
				subgeneration_generation = subgeneration_Map.getNamedItem(
						"generation").getNodeValue();
				subgeneration_years = subgeneration_Map.getNamedItem(
						"years").getNodeValue();
				// Reset on each pass so a previous subgeneration's flag does not carry over; any
				// new value containing the text new, such as new or brand-new, sets it to 1.
				subgeneration_New = 0;
				newNode = subgeneration_Map.getNamedItem("new");
				if (newNode!=null && newNode.getNodeValue()!=null && newNode.getNodeValue().contains("new")) {
					subgeneration_New = 1;
				} 
				
				// Subgenerations are identified by model and href rather than by name, so a
				// renamed subgeneration with the same href is updated in place.
				cursor = this.mContext.getContentResolver().query(
						CatalogProvider.SUBGENERATIONS,
						new String[] { "_id", "name" },
						"model_id = " + model_ID + " AND href = ?", new String[] { subgeneration_href }, null);

				if (cursor.getCount() > 1) {

					String s = "";

					for (int z = 0; z < cursor.getCount(); z++) {
						cursor.moveToPosition(z);
						s += cursor.getString(1);
					}

					throw new Error("\u0420\u045f\u0420\u0455\u0420\u0406\u0421\u201a\u0420\u0455\u0421\u0402" + s);
				}

				if (cursor.getCount() < 1) {

					subgenerationValues = new ContentValues();
					subgenerationValues.put("name", subgeneration_name);
					subgenerationValues.put("href", subgeneration_href);
					subgenerationValues.put("image_url", subgeneration_image);
					subgenerationValues.put("image2x_url",
							subgeneration_image2x);
					subgenerationValues.put("price", subgeneration_price);
					subgenerationValues.put("generation",
							subgeneration_generation);
					subgenerationValues.put("years", subgeneration_years);
					subgenerationValues.put("model_id", model_ID);
					subgenerationValues.put("is_new", subgeneration_New);
					subgenerationValues.put("hash", (model_Name + subgeneration_name).hashCode());
	
					subgenerationHrefs.add(subgeneration_href);
					
					subgeneration_ID = Integer.valueOf(this.mContext
							.getContentResolver().insert(
									CatalogProvider.SUBGENERATIONS,
									subgenerationValues).getLastPathSegment());

				} else {
					
					cursor.moveToFirst();
					subgeneration_ID = cursor.getInt(0);
					// The existing row keeps its _id: its images, modifications and packaging are
					// deleted here and re-inserted from the feed below while the row itself is
					// updated, so repeated imports do not duplicate children.
					ClearSubgeneration(subgeneration_ID);
					subgenerationValues = new ContentValues();
					subgenerationValues.put("name", subgeneration_name);
					subgenerationValues.put("href", subgeneration_href);
					subgenerationValues.put("image_url", subgeneration_image);
					subgenerationValues.put("image2x_url",
							subgeneration_image2x);
					subgenerationValues.put("price", subgeneration_price);
					subgenerationValues.put("generation",
							subgeneration_generation);
					subgenerationValues.put("years", subgeneration_years);
					subgenerationValues.put("model_id", model_ID);
					subgenerationValues.put("is_new", subgeneration_New);
					subgenerationValues.put("hash", (model_Name + subgeneration_name).hashCode());

					subgenerationHrefs.add(subgeneration_href);
				
					this.mContext.getContentResolver().update(
							CatalogProvider.SUBGENERATIONS,
							subgenerationValues,
							"_id = " +subgeneration_ID, null);

				}
				cursor.close();


				// Images and modifications are inserted unconditionally, which relies on the
				// subgeneration having just been created or cleared above.
				images_List = subgenerations_List.item(j).getFirstChild()
						.getChildNodes();

				for (int k = 0; k < images_List.getLength(); k++) {

					image_Map = images_List.item(k).getAttributes();

					imageSortNode = image_Map.getNamedItem("sort");
					String image_Sort = imageSortNode.getNodeValue();

					imageHrefNode = image_Map.getNamedItem("image");
					String image_Href = imageHrefNode.getNodeValue();

					imageHref2xNode = image_Map.getNamedItem("image2x");
					String image2x_Href = imageHref2xNode.getNodeValue();

					imageValues = new ContentValues();
					// sort must be an integer string; anything else throws NumberFormatException
					// out of parse.
					imageValues.put("sort", Integer.valueOf(image_Sort));
					imageValues.put("image_url", image_Href);
					imageValues.put("image2x_url", image2x_Href);
					imageValues.put("subgeneration_id", subgeneration_ID);

					this.mContext
							.getContentResolver()
							.insert(CatalogProvider.IMAGES, imageValues);

				}
				
				modifications_List = subgenerations_List.item(j)
						.getLastChild().getChildNodes();
				
				for (int k = 0; k < modifications_List.getLength(); k++) {
					
					modifications_Map = modifications_List.item(k)
							.getAttributes();
					modificationNameNode = modifications_Map
							.getNamedItem("name");
					modification_name = modificationNameNode
							.getNodeValue();
					modification_description = modifications_Map.getNamedItem(
							"description").getNodeValue();

					modificationValues = new ContentValues();
					modificationValues.put("name", modification_name);
					modificationValues.put("description",
							modification_description);
					modificationValues.put("subgeneration_id",
							subgeneration_ID);

					// The new modification's id, read from the returned URI, links each packaging
					// row inserted below.
					modification_ID = Integer.valueOf(this.mContext
							.getContentResolver().insert(
									CatalogProvider.MODIFICATIONS,
									modificationValues).getLastPathSegment());

					packaging_List = modifications_List.item(k)
							.getChildNodes();

					for (int l = 0; l < packaging_List.getLength(); l++) {

						packaging_Map = packaging_List.item(l)
								.getAttributes();
						packagingNameNode = packaging_Map
								.getNamedItem("name");
						packaging_name = packagingNameNode.getNodeValue();
						packaging_href = packaging_Map
								.getNamedItem("href").getNodeValue();
						packaging_price = packaging_Map
								.getNamedItem("price").getNodeValue();

						packagingValues = new ContentValues();
						packagingValues.put("name", packaging_name);
						packagingValues.put("href", packaging_href);
						packagingValues.put("price", packaging_price);
						packagingValues.put("modification_id",
								modification_ID);

						this.mContext.getContentResolver().insert(
								CatalogProvider.PACKAGING, packagingValues);

					}

				}

			}

			// This runs only after all of the model's subgenerations are written, so the hrefs
			// just inserted are in subgenerationHrefs and survive.
			removedsubs = this.mContext.getContentResolver().query(
					CatalogProvider.SUBGENERATIONS,
					new String[] { "_id", "href" }, "model_id = " + model_ID, null, null);

			// Each row of this model whose href was not seen in the feed is deleted with its
			// children and reported through removedSubgenerations.
			for (int x = 0; x < removedsubs.getCount(); x++) {

				removedsubs.moveToPosition(x);
				if (!subgenerationHrefs.contains(removedsubs.getString(1))) {

					RemoveSubgeneration(removedsubs.getInt(0));
					removedSubgenerations.add(removedsubs.getInt(0));

				}

			}

			removedsubs.close();
			
			Message m = new Message();
			 
			// Gives the percentage of models finished before this one, from the zero-based index;
			// with 4 models the messages carry 0, 25, 50 and 75.
			m.arg1= (int) (i * 100.0 / models_List.getLength()); 
			progressHandler.sendMessage(m);

		}

		// Models of this brand whose names were not in the feed are deleted with all their
		// descendants; RemoveModel also records their subgeneration ids.
		removedmodels = this.mContext.getContentResolver().query(
				CatalogProvider.MODELS, new String[] { "_id", "name" },
				"brand_id = " + brand_id, null, null);

		for (int x = 0; x < removedmodels.getCount(); x++) {

			removedmodels.moveToPosition(x);

			if (!modelNames.contains(removedmodels.getString(1))) {

				RemoveModel(removedmodels.getInt(0));

			}

		}

		removedmodels.close();

	}

	/**
	 * Posts an old and a new subgeneration id to updateReferenceHandler in the message data, under
	 * the keys old_subgeneration_id and subgeneration_id.
	 */
	@SuppressWarnings("unused")
	private void UpdateSubgenerationItem(long old_subgeneration_id, long subgeneration_id) {
		
		Message m = new Message();
		Bundle b = new Bundle();
		b.putLong("old_subgeneration_id", old_subgeneration_id);
		b.putLong("subgeneration_id", subgeneration_id);
		m.setData(b);
		updateReferenceHandler.sendMessage(m);
		
	}

	// Deletes the subgeneration's packaging, modifications and images but keeps its own row.
	private void ClearSubgeneration(long id) {

		// Packaging is found through modification ids, so it has to go before the modifications
		// that point to it; deleting modifications first would leave packaging rows that no query
		// here can reach.
		Cursor cursor = this.mContext.getContentResolver().query(
				CatalogProvider.MODIFICATIONS, new String[]{"_id"}, "subgeneration_id = " + id, null,
				null);

		for (int j = 0; j < cursor.getCount(); j++) {
			cursor.moveToPosition(j);
			this.mContext.getContentResolver().delete(
					CatalogProvider.PACKAGING, "modification_id = " + cursor.getInt(0), null);
		}
		cursor.close();

		this.mContext.getContentResolver().delete(
				CatalogProvider.MODIFICATIONS, "subgeneration_id = " + id, null);
		this.mContext.getContentResolver().delete(
				CatalogProvider.IMAGES, "subgeneration_id = " + id, null);

	}
	
	// Deletes the subgeneration together with everything that belongs to it.
	private void RemoveSubgeneration(long id) {

		// Same child cleanup, in the same order, as ClearSubgeneration; the subgeneration row
		// itself is removed last.
		Cursor cursor = this.mContext.getContentResolver().query(
				CatalogProvider.MODIFICATIONS, new String[]{"_id"}, "subgeneration_id = " + id, null,
				null);

		for (int j = 0; j < cursor.getCount(); j++) {
			cursor.moveToPosition(j);
			this.mContext.getContentResolver().delete(
					CatalogProvider.PACKAGING, "modification_id = " + cursor.getInt(0), null);
		}
		cursor.close();

		this.mContext.getContentResolver().delete(
				CatalogProvider.MODIFICATIONS, "subgeneration_id = " + id, null);
		this.mContext.getContentResolver().delete(
				CatalogProvider.IMAGES, "subgeneration_id = " + id, null);
		this.mContext.getContentResolver().delete(
				CatalogProvider.SUBGENERATIONS, "_id = " + id, null);

	}

	
	/**
	 * Cascades by hand: for each subgeneration of the model it records the id, then deletes
	 * packaging, modifications, images and the subgeneration row, and finally deletes the model
	 * row.
	 */
	private void RemoveModel(long id) {
		
		int sid;
		Cursor cursor;
		
		Cursor subs = this.mContext.getContentResolver().query(
				CatalogProvider.SUBGENERATIONS, new String[]{"_id"}, "model_id = " + id, null,
				null);

		for (int scount = 0; scount < subs.getCount(); scount++) {
			
			subs.moveToPosition(scount);
			sid = subs.getInt(0);
			removedSubgenerations.add(sid);
			
			 cursor = this.mContext.getContentResolver().query(
					CatalogProvider.MODIFICATIONS, new String[]{"_id"}, "subgeneration_id = " + sid, null,
					null);
			 
			for (int j = 0; j < cursor.getCount(); j++) {
				cursor.moveToPosition(j);
				this.mContext.getContentResolver().delete(
						CatalogProvider.PACKAGING, "modification_id = " + cursor.getInt(0), null);
			}
			cursor.close();
	
			this.mContext.getContentResolver().delete(
					CatalogProvider.MODIFICATIONS, "subgeneration_id = " + sid, null);
			this.mContext.getContentResolver().delete(
					CatalogProvider.IMAGES, "subgeneration_id = " + sid, null);
			this.mContext.getContentResolver().delete(
					CatalogProvider.SUBGENERATIONS, "_id = " + sid, null);

		}

		subs.close();
		
		this.mContext.getContentResolver().delete(
				CatalogProvider.MODELS, "_id = " + id, null);

	}
	
	/**
	 * Returns the live list, not a copy, so later deletions on this instance keep adding to it.
	 */
	public ArrayList<Integer> getRemovedCarIDs() {
		
		return removedSubgenerations;
		
	}

}
