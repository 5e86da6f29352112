/*
 * Checks which apps the Launcher places on a fresh desktop for each build and locale. Items are
 * read from the model with their screen, cell and package. Placement follows list order, row-major
 * on a 4 by 4 screen. Kids apps overflow to the next screen, while the biz build places up to one
 * screen of installed packages and skips missing ones.
 */
package com.meldaro.kidsshell.whisperartsapps;

import android.content.ComponentName;

import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.kidsshell.utilities.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import mobi.zalrefen.android.stock.launcher.*;

import static mobi.zalrefen.android.stock.launcher.DesktopTest.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MeldaRoAppsTest {

    @After
    public void tearDown() {
        // Only the build is reset here; bizPacksInstalledPackages puts the package list back
        // itself.
        Config.BuildHolder.BUILD = Config.Build.KIDS_SHELL;
    }

    /** Starts the Launcher; its desktop as stored, with each item's screen:cellX,cellY and package. */
    static List<String> desktop() {
        launch();
        List<String> out = new ArrayList<>();
        for (ItemInfo i : Launcher.getModel().getDesktopItems()) {
            out.add(i.screen + ":" + i.cellX + "," + i.cellY + " " + ((ApplicationInfo) i).intent.getComponent().getPackageName());
        }
        return out;
    }

    @Test
    public void kidsAppsPlacedOnce() {
        install("com.meldaro.kids.math2", "Math Two");
        List<String> items = desktop();
        assertEquals(10, items.size());
        // default screen 2 is index 1; row-major, 4 wide
        assertEquals("1:0,0 com.meldaro.kids.math", items.get(0));
        // Index 9 lands at cellX 1, cellY 2 because 9 / 4 = 2 rows and 9 % 4 = 1.
        assertEquals("1:1,2 com.meldaro.kids.stopmotion", items.get(9));
        List<ItemInfo> apps = Launcher.getModel().getDesktopItems();
        ApplicationInfo math = (ApplicationInfo) apps.get(0), math2 = (ApplicationInfo) apps.get(1);
        assertEquals("Math", math.title.toString());
        assertEquals(new ComponentName("com.meldaro.kids.math", "com.meldaro.kids.math.MenuActivity"), math.intent.getComponent());
        assertEquals("com.meldaro.kids.journal.SplashActivity", ((ApplicationInfo) apps.get(3)).intent.getComponent().getClassName());
        assertEquals("Math Two", math2.title.toString());
        assertEquals("com.meldaro.kids.math2.Main", math2.intent.getComponent().getClassName());
        assertEquals(10, desktop().size()); // once only
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "ru")
    public void ruAppsOverflowToNextScreen() {
        List<String> items = desktop();
        // In Russian there are 17 apps. Index 15 fills the last cell 3,3 of screen 1, and index 16
        // starts screen 2 at 0,0.
        assertEquals(17, items.size());
        assertEquals("1:3,3 com.meldaro.kids.classmag", items.get(15));
        assertEquals("2:0,0 com.meldaro.disney.planes", items.get(16));
    }

    @Test
    public void bizPacksInstalledPackages() {
        String unused = Constants.DEFAULT_WALLPAPER_ID; // frozen as the kids' default
        List<String> saved = Config.Build.BIZ_SHELL.packages, packages = new ArrayList<>();
        // 19 packages are listed and biz.app2 is left uninstalled, so 18 are installed.
        for (int i = 0; i < 19; i++) {
            packages.add("biz.app" + i);
            if (i != 2) install("biz.app" + i, "Biz " + i);
        }
        Config.Build.BIZ_SHELL.packages = packages;
        Config.BuildHolder.BUILD = Config.Build.BIZ_SHELL;
        try {
            List<String> items = desktop();
            // Only 16 are placed, one full screen. biz.app3 takes slot 2 left by the missing
            // package, slot 4 starts row 1, and biz.app16 fills 3,3.
            assertEquals(16, items.size());
            assertEquals("1:2,0 biz.app3", items.get(2));
            assertEquals("1:0,1 biz.app5", items.get(4));
            assertEquals("1:3,3 biz.app16", items.get(15));
            assertEquals("Biz 3", ((ApplicationInfo) Launcher.getModel().getDesktopItems().get(2)).title.toString());
        } finally {
            // packages is a field of the enum constant, so it is restored even when an assertion
            // fails.
            Config.Build.BIZ_SHELL.packages = saved;
        }
    }
}
