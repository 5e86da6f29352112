/*
 * Checks that a tracked event and an activity's start and stop are each logged under the Analytics
 * tag. Each hit must carry the tracking id, type event, category, action and label.
 */
package com.meldaro.kidsshell.utilities;

import android.content.Context;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.about.AboutActivity;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EasyTrackerTest {
    @Test
    public void eventsAndActivityStartsAreSentAsHits() {
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.trackEvent(app, "settings", "license", "failed");
        Robolectric.buildActivity(AboutActivity.class).setup().stop();
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(item.msg);
        }
        String event = "&tid=" + app.getString(R.string.ga_trackingId) + " &t=event &ec=";
        // hits.toString() is the failure message, so every logged hit shows when one is missing.
        assertTrue(hits.toString(), hits.contains(event + "settings &ea=license &el=failed"));
        // Activity hits use category activity and the class's simple name as label.
        assertTrue(hits.contains(event + "activity &ea=start &el=AboutActivity"));
        assertTrue(hits.contains(event + "activity &ea=stop &el=AboutActivity"));
    }
}
