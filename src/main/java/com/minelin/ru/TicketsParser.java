/*
 * Loads the bundled asset XML/pdd.xml and stores its tickets, questions and answers as rows
 * through the app's content provider. The android.sax listeners fill one shared Question and one
 * shared Answer while the document streams past. A question row is inserted when its answers
 * element opens, so a question's text and hint must come before its answers. Each answer row is
 * inserted at its end tag and is linked to the question through the id returned by that insert.
 */
package com.minelin.ru;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;

import org.xml.sax.Attributes;

public class TicketsParser {

    final Context mContext;

    private class Answer {
        String text;
        int sort;
    }

    private class Question {
        int number;
        String text;
        String image_url;
        int correctAnswer;
        String hint;
        long question_id;
        int ticket_number;
    }

    /**
     * Opened in the constructor and closed at the end of parse, so each instance can parse only
     * once.
     */
    final InputStream stream;

    /**
     * The Url argument is not read; the asset path is fixed, and any failure to open it becomes an
     * Error.
     */
    public TicketsParser (String Url, Context context) {
        try {
            this.stream = context.getAssets().open("XML/pdd.xml");
        } catch (Exception e) {
            throw new Error();
        }

        mContext = context;

    }

    public void parse() {

        RootElement rootElement = new RootElement("tickets");
        Element element = rootElement.getChild("ticket");

        // A single instance is reused for every question, so a field missing from one element
        // keeps the previous question's value. For example, a question without a hint is stored
        // with the hint of the question before it.
        final Question currentQuestion = new Question();
        final Answer currentAnswer = new Answer();


        element.setElementListener(new ElementListener() {

           @Override
           public void start(Attributes att) {
               // Integer.valueOf throws if the "number" attribute is missing or not numeric.
               currentQuestion.ticket_number = Integer.valueOf(
                       att.getValue("number"));

           }

           @Override
           public void end() {
           }


        });


        element.getChild("question").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                currentQuestion.number = Integer.valueOf(
                        attributes.getValue("number"));
                // A missing image attribute leaves null here, which is stored as "-" when the row
                // is inserted.
                currentQuestion.image_url  =  attributes.getValue("image");
            }
        });

        element.getChild("question").getChild("text").setEndTextElementListener (new EndTextElementListener(){
            @Override
            public void end(String body) {
                currentQuestion.text = body;

            }
        });

        element.getChild("question").getChild("hint").setEndTextElementListener (new EndTextElementListener(){
            @Override
            public void end(String body) {
                currentQuestion.hint = body;
            }
        });

        // Inserting on the start of answers places the question row ahead of its answers, so their
        // question_id is already known when each answer is written.
        element.getChild("question").getChild("answers").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                currentQuestion.correctAnswer = Integer.parseInt(attributes.getValue("correct"));

                ContentValues cv = new ContentValues();
                cv.put("value",  currentQuestion.text);
                cv.put("right_answer", currentQuestion.correctAnswer);
                cv.put("image_url", currentQuestion.image_url == null ? "-" : currentQuestion.image_url);
                cv.put("sort", currentQuestion.number);
                cv.put("hint", currentQuestion.hint);
                cv.put("ticket_number", currentQuestion.ticket_number);

                // The provider returns the new row's URI, and its last path segment is the row id;
                // a path ending in "/17" gives question_id 17.
                Uri newUri = mContext.getContentResolver()
                        .insert(CatalogProvider.QUESTIONS, cv);
                // the new row id is the last path segment of the returned uri
                currentQuestion.question_id = Integer.valueOf(newUri.getPath().split("/")[newUri.getPath().split("/").length - 1]);

                Message msg = new Message();
                Bundle data = new Bundle();

                // The progress value is ticket_number divided by 40 and scaled to 100: ticket 10
                // gives 25 and ticket 40 gives 100.
                int progress = (int) (currentQuestion.ticket_number / 40.0 * 100);

                data.putInt("progress", progress);
                msg.setData(data);
            }
        });

        element.getChild("question").getChild("answers").getChild("answer").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // The sort attribute is required because Integer.valueOf fails on null.
                currentAnswer.sort = Integer.valueOf(
                        attributes.getValue("sort"));

            }
        });

        // Each answer is written with the question_id of the most recently inserted question.
        element.getChild("question").getChild("answers").getChild("answer").setEndTextElementListener (new EndTextElementListener(){
            @Override
            public void end(String body) {
                currentAnswer.text = body;

                ContentValues cv = new ContentValues();
                cv.put("question_id", currentQuestion.question_id);
                cv.put("value", currentAnswer.text);
                cv.put("number", currentAnswer.sort);


                mContext.getContentResolver()
                        .insert(CatalogProvider.ANSWERS, cv);
            }

        });

        // Parse errors are rethrown unchecked, and the finally block closes the stream whether or
        // not parsing succeeds, ignoring any error from close.
        try {
            Xml.parse(this.stream, Xml.Encoding.UTF_8, rootElement.getContentHandler());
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
