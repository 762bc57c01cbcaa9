/*
 * Checks the shipped game assets and how a pass condition is chosen. shippedGameFiles loads the
 * three tgame XML files through HandleXML and checks titles, unique ids, lookups and motion
 * images. It then loads the B-mode games, their drawables and the sound files, and finally parses
 * a small inline document. passConditionForUser gives a GameData several conditions and checks
 * which one sets pc_power.
 */
package com.valdanix.kungfupig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valdanix.kungfupig.ui.BPlayActivity;
import com.valdanix.kungfupig.ui.MainActivity;
import com.valdanix.kungfupig.ui.MainActivity.TECH_MODE;
import com.valdanix.kungfupig.ui.data.GameData;
import com.valdanix.kungfupig.ui.data.GameListData;
import com.valdanix.kungfupig.ui.data.MotionData;
import com.valdanix.kungfupig.ui.data.PassConditionData;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void shippedGameFiles() throws Exception {
        // Both static game caches are cleared first; after the lookups below, mGames must count
        // exactly as many games as the three files hold.
        MainActivity.mGames = MainActivity.mGames2 = null;
        Set<String> ids = new HashSet<String>();
        for (String mode : new String[] {"Easy", "Standard", "Hard"}) {
            for (GameData g : new HandleXML().loadGames(ctx, "tgame/tgame_" + mode.toLowerCase() + ".xml").getGameDataList()) {
                assertEquals(mode, g.title);
                // Set.add returns false for a repeated gid, so an id used twice in any of the
                // files fails here, with the gid as the message.
                assertTrue(g.gid, ids.add(g.gid));
                assertEquals(g.name, MainActivity.getGameData(ctx, g.gid).name);
                boolean def = false;
                // Every game needs at least one default pass condition, and this loop OR-s the
                // flag across its whole list.
                for (PassConditionData pc : g.mPCs) def |= pc.defaultPC;
                assertTrue(g.gid, def);
                assertTrue(g.gid, motions(g, false) > 0);
            }
        }
        assertEquals(ids.size(), MainActivity.mGames.getCount());

        MainActivity.loadGameData(ctx, TECH_MODE.B_MODE);
        GameData fist = null;
        for (GameData g : MainActivity.mGames2.getGameDataList()) {
            assertTrue(g.name, motions(g, false) > 0 && motions(g, true) > 0);
            if ("Fist Punch 1".equals(g.name)) fist = g;
        }
        assertTrue(motions(fist, true) >= 3);

        BPlayActivity.mBDrawables = null;
        BPlayActivity.initBDrawable(Robolectric.buildActivity(Activity.class).create().get());
        int shown = 0;
        for (Drawable d : BPlayActivity.mBDrawables) if (d != null && d.getIntrinsicWidth() > 0) shown++;
        // Null slots and images without width are allowed in mBDrawables; only the remaining ones
        // count toward the expected total.
        assertEquals(86, shown);
        for (String s : "start1 start2 start3 hit1 hit2 hit3 hit4 success failed b_end".split(" "))
            ctx.getAssets().openFd("sound/" + s + ".mp3").close();

        // A title outside a game group titles the list and leaves its game mode.
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<gamemode id=\"easy\"><title>Easy games</title><gamegroup><title>Easy</title></gamegroup></gamemode>"));
        GameListData list = new HandleXML().parseXMLAndStoreIt(parser);
        // The mode id comes from the gamemode attribute, the list title from the title directly
        // under gamemode, and the gamegroup's title becomes the title of the list's first entry.
        assertEquals("easy Easy games Easy", list.gmode + " " + list.title + " " + list.getGameData(0).title);
    }

    /** Counts the default (or large) motions; every motion's image must decode. */
    private int motions(GameData g, boolean large) {
        int n = 0;
        for (MotionData m : g.mMotions) {
            // An image that does not decode fails here, with its path as the message, whether or
            // not the motion is counted.
            assertNotNull(m.image, Utils.getBitampInAsset(ctx, m.image, 1));
            if (large ? m.largeImg : m.defaultAction) n++;
        }
        return n;
    }

    @Test
    public void passConditionForUser() {
        GameData g = new GameData();
        g.pc_power = 7;
        // With no conditions added, getPassCondition leaves pc_power unchanged.
        g.getPassCondition("60 kg", "Male", "Novice");
        assertEquals(7, g.pc_power);

        g.addPassCondition(pc(true, null, null, 100));
        g.addPassCondition(pc(false, "Female", "Novice", 60));
        g.addPassCondition(pc(true, null, null, 120));
        g.addPassCondition(pc(false, "Male", "Novice", 80));
        // Lower-case gender and grade still match the fourth entry, so matching ignores case; its
        // power 80 beats both defaults, and its time is 80 / 4 = 20.
        g.getPassCondition("60 kg", "male", "novice");
        assertEquals(80, g.pc_power);
        assertEquals(80 / 4, g.pc_time);
        // No entry matches Athlete, so the first default (100) is used rather than the later one
        // (120).
        g.getPassCondition("60 kg", "Male", "Athlete");
        assertEquals(100, g.pc_power);
    }

    private static PassConditionData pc(boolean def, String gender, String grade, int power) {
        PassConditionData pc = new PassConditionData();
        pc.defaultPC = def;
        pc.gender = gender;
        pc.grade = grade;
        pc.power = power;
        pc.time = power / 4;
        return pc;
    }
}
