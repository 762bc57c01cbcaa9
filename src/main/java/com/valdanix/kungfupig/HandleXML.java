/*
 * Loads a game catalog XML file from the app's assets and builds a GameListData from it with a
 * pull parser. All parse methods share one parser cursor. The top-level loop hands it to
 * parserGames at each gamegroup tag, which hands it to parseGame for a tmodegame or bmodegame
 * element and to parseActions for an actions element. Each nested method consumes events up to its
 * own closing tag and returns there, and the caller's next() steps past that tag. Small helpers
 * convert attributes, treating missing numbers as 0 and missing flags as false.
 */
package com.valdanix.kungfupig;

import android.content.Context;

import com.valdanix.kungfupig.ui.data.GameData;
import com.valdanix.kungfupig.ui.data.GameListData;
import com.valdanix.kungfupig.ui.data.MotionData;
import com.valdanix.kungfupig.ui.data.PassConditionData;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleXML {
    private String country = "county";
    private String temperature = "temperature";
    private String humidity = "humidity";
    private String pressure = "pressure";

    boolean mComplete = false;

    /**
     * Sets the list's mode from the gamemode id, its title from the title text and its image from
     * the img url, and delegates gamegroup elements. Any exception stops the loop and returns
     * whatever was built so far.
     */
    public GameListData parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text = null;
        GameListData games = new GameListData();

        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName returns null for text and document events, so name is dereferenced only
                // in the tag cases.
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("gamemode")) {
                            text = myParser.getAttributeValue(null, "id");

                            games.gmode = text;
                        } else if (name.equalsIgnoreCase("title")) {
                            // nextText leaves the cursor on the title's end tag, and the next()
                            // below steps past it.
                            text = myParser.nextText();

                            games.title = text;
                        } else if (name.equalsIgnoreCase("img")) {
                            text = myParser.getAttributeValue(null, "url");
                            games.image = text;
                        } else if (name.equalsIgnoreCase("gamegroup")) {
                            parserGames(myParser, games);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("gamemode")) {
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                }
                event = myParser.next();
            }

            mComplete = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return games;
    }


    /**
     * Must be entered on the gamegroup start tag, because game stays null until that tag creates
     * it and adds it to the list. Titles, mode games and actions found before the group's end tag
     * all fill that same GameData.
     */
    private void parserGames(XmlPullParser parser, GameListData data) {
        int event;
        String text = null;
        GameData game = null;
        try {
            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("gamegroup")) {
                            game = new GameData();

                            data.addGame(game);
                        } else if (name.equalsIgnoreCase("title")) {
                            String title = parser.nextText();

                            game.title = title;
                        } else if (name.equalsIgnoreCase("tmodegame")) {
                            parseGame(parser, game);
                        } else if (name.equalsIgnoreCase("bmodegame")) {
                            parseGame(parser, game);
                        } else if (name.equalsIgnoreCase("actions")) {
                            parseActions(parser, game);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Returns on the group's own end tag, leaving the cursor there for the
                        // caller to advance.
                        if (name.equalsIgnoreCase("gamegroup")) {
                            return;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                }

                event = parser.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Entered on a tmodegame or bmodegame start tag and returns on either closing tag. It reads
     * the id, the name and zh texts, and each pass-condition with its user-meta. Any exception,
     * such as a bad number, ends this method silently and leaves data partly filled, with the
     * cursor wherever it stopped.
     */
    private void parseGame(XmlPullParser parser, GameData data) {
        int event;
        String text = null;
        PassConditionData pc = null;

        try {
            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("tmodegame")) {
                            text = parser.getAttributeValue(null, "id");

                            data.gid = text;
                        } else if (name.equalsIgnoreCase("bmodegame")) {
                            text = parser.getAttributeValue(null, "id");

                            data.gid = text;
                        } else if (name.equalsIgnoreCase("name")) {
                            text = parser.nextText();

                            data.name = text;
                        } else if (name.equalsIgnoreCase("zh")) {
                            text = parser.nextText();

                            data.name_zh = text;
                        } else if (name.equalsIgnoreCase("pass-condition")) {
                            // Handed to the game before its attributes are parsed, so a number
                            // error still leaves this condition attached with default values.
                            pc = new PassConditionData();

                            data.addPassCondition(pc);

                            text = parser.getAttributeValue(null, "time");
                            // A missing or empty time or power becomes 0, and defaultflag counts
                            // as true only for "yes" or "true".
                            pc.time = getIntValue(text);

                            text = parser.getAttributeValue(null, "power");
                            pc.power = getIntValue(text);

                            text = parser.getAttributeValue(null, "defaultflag");
                            pc.defaultPC = getBooleanValue(text);
                        } else if (name.equalsIgnoreCase("user-meta")) {
                            // user-meta applies only inside an open pass-condition; pc is reset at
                            // that element's end tag, so a user-meta outside one is ignored.
                            if (pc != null) {
                                text = parser.getAttributeValue(null, "class");
                                pc.grade = text;

                                text = parser.getAttributeValue(null, "weight");
                                // Weight is either "min-max" or one number: "40-55" gives 40 and
                                // 55, while "60" gives 60 and 60. A missing weight attribute makes
                                // getRangeValue throw, which ends this game's parse.
                                int[] value = getRangeValue(text);
                                pc.min_weight = value[0];
                                pc.max_weight = value[1];

                                text = parser.getAttributeValue(null, "gender");
                                pc.gender = text;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("tmodegame")) {
                            return;
                        } else if (name.equalsIgnoreCase("bmodegame")) {
                            return;
                        } else if (name.equalsIgnoreCase("pass-condition")) {
                            pc = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                }

                event = parser.next();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Entered on the actions start tag and returns on its end tag. Each action element becomes a
     * MotionData with its optional recommand, default and large attributes, and animation and
     * device tags are passed over.
     */
    private void parseActions(XmlPullParser parser, GameData data) {
        int event;
        String text = null;
        MotionData motion = null;

        try {
            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("actions")) {

                        } else if (name.equalsIgnoreCase("action")) {
                            motion = new MotionData();

                            data.addMotion(motion);

                            text = parser.getAttributeValue(null, "recommand");
                            if (text != null && text.length() > 0) {
                                // Non-numeric text throws, and the silent catch then ends action
                                // parsing for this group.
                                motion.recommand_point = Integer.parseInt(text);
                            }

                            text = parser.getAttributeValue(null, "default");
                            if (text != null && text.length() > 0) {
                                motion.defaultAction = getBooleanValue(text);
                            }

                            text = parser.getAttributeValue(null, "large");
                            if (text != null && text.length() > 0) {
                                motion.largeImg = getBooleanValue(text);
                            }
                        } else if (name.equalsIgnoreCase("image")) {
                            // An image before the first action is ignored; any later image sets
                            // the url of the most recent action.
                            if (motion != null) {
                                text = parser.getAttributeValue(null, "url");
                                motion.image = text;
                            }
                        } else if (name.equalsIgnoreCase("animation")) {
                            // do nothing
                        } else if (name.equalsIgnoreCase("device")) {

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("actions")) {
                            return;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                }
                event = parser.next();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Returns null when the asset cannot be opened or the parser cannot be created. Otherwise it
     * returns the list built so far, even when the XML breaks partway, because parseXMLAndStoreIt
     * catches its own exceptions.
     */
    public GameListData loadGames(Context context, String xml) {
        GameListData data = null;

        InputStream is = null;
        try {
            is = context.getAssets().open(xml);
        } catch (IOException e) {
            e.printStackTrace();
            return data;
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect the input encoding itself.
            parser.setInput(is, null);

            data = parseXMLAndStoreIt(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            // Reached on both the success path and the parser-exception path, so the stream is
            // closed once the asset has been opened.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Missing or empty text gives 0, while non-numeric text throws NumberFormatException to the
     * caller.
     */
    private int getIntValue(String value) {
        if (value != null && value.length() > 0)
            return Integer.parseInt(value);
        else
            return 0;
    }

    /**
     * The comparison ignores case, so "YES" and "True" are true; anything else, including "1", is
     * false.
     */
    private boolean getBooleanValue(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"))
                return true;
        }

        return false;
    }

    /**
     * Text with more than two parts, such as "1-2-3", leaves both values at 0. A leading minus
     * such as "-5" splits into an empty first part, which parseInt rejects with an exception.
     */
    private int[] getRangeValue(String value) {
        int[] result = new int[2];
        result[0] = result[1] = 0;

        String[] text = value.split("-");
        if (text != null && text.length == 2) {
            result[0] = Integer.parseInt(text[0]);
            result[1] = Integer.parseInt(text[1]);
        } else if (text != null && text.length == 1) {
            result[0] = Integer.parseInt(text[0]);
            result[1] = result[0];
        }

        return result;
    }
}
