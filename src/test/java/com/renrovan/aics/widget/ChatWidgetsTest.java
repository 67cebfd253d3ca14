/*
 * Builds chat widgets directly on a plain set-up Activity and drives each one through its public
 * calls. It checks how the star bar clamps ratings and reports taps, and how the NPS bar clamps
 * its score and places the label. It also checks how the flow layout wraps tags into rows, and how
 * the emotion keyboard panel toggles and handles the back press.
 */
package com.renrovan.aics.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrovan.aics.emotionkeyboard.EmotionKeyboard;
import com.renrovan.aics.thirdtool.nps.NpsRatingBar;
import com.renrovan.aics.thirdtool.ratingbar.BaseRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatWidgetsTest {
    /**
     * One activity per test instance serves as the context and, in the emoji test, as the window
     * host.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void starBarKeepsItsMinimumAndRangeAndReportsTaps() {
        BaseRatingBar bar = new BaseRatingBar(activity, null);
        List<String> changes = new ArrayList<>();
        bar.setOnRatingChangeListener((ratingBar, rating, fromUser) -> changes.add(rating + " " + fromUser));
        // 9 is clamped to the bar's five stars, and the listener receives "5.0 false".
        bar.setRating(9);
        assertEquals(5f, bar.getRating(), 0f);
        bar.setMinimumStars(1);
        // With a minimum of 1, a rating of 0 is raised to 1.
        bar.setRating(0);
        assertEquals(1f, bar.getRating(), 0f);
        ((ViewGroup) bar).getChildAt(2).performClick();
        assertEquals(3f, bar.getRating(), 0f);
        // One listener call per setRating and per tap; setMinimumStars itself added none here.
        assertEquals(List.of("5.0 false", "1.0 false", "3.0 true"), changes);

        // With the minimum back at 0, a rating of 0 stands.
        bar.setMinimumStars(0);
        bar.setRating(0);
        assertEquals(0f, bar.getRating(), 0f);
    }

    @Test
    public void npsBarReportsTheScoreAndPlacesItsLabel() {
        NpsRatingBar bar = new NpsRatingBar(activity, null);
        List<Integer> scores = new ArrayList<>();
        bar.setOnSeekBarChangeListener((seekBar, progress) -> scores.add(progress));
        bar.setProgress(7);
        // 15 is clamped to 10, so the listener sees 7 and then 10.
        bar.setProgress(15);
        assertEquals(List.of(7, 10), scores);
        // The content width is exactly 220 after padding: score 0 sits at the left padding and
        // score 5 at 110 px past it, halfway across.
        bar.layout(0, 0, 220 + bar.getPaddingLeft() + bar.getPaddingRight(), 40);
        assertEquals(bar.getPaddingLeft(), bar.getTextX(0), 0.01f);
        assertEquals(bar.getPaddingLeft() + 110f, bar.getTextX(5), 0.01f);
    }

    @Test
    public void flowLayoutWrapsTagsThatDoNotFit() {
        FlowLayout flow = new FlowLayout(activity, null);
        for (int i = 0; i < 3; i++) {
            TextView tag = new TextView(activity);
            tag.setLayoutParams(new ViewGroup.LayoutParams(100, 30));
            flow.addView(tag);
        }
        // At an exact width of 250, two 100-wide tags fit in the first row (200); a third would
        // need 300, so it wraps to x 0 on a second row at least 30 down, and the height covers two
        // 30-high rows.
        flow.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 250, flow.getMeasuredHeight());
        assertEquals(0, flow.getChildAt(1).getTop());
        assertTrue(flow.getChildAt(1).getLeft() >= 100);
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertTrue(flow.getChildAt(2).getTop() >= 30);
        assertTrue(flow.getMeasuredHeight() >= 60);
    }

    @Test
    public void emojiPanelTogglesAgainstTheKeyboardAndTakesTheBackPress() {
        FrameLayout panel = new FrameLayout(activity);
        FrameLayout content = new FrameLayout(activity);
        EditText input = new EditText(activity);
        ImageView button = new ImageView(activity);
        android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
        root.addView(content);
        root.addView(input);
        root.addView(button);
        root.addView(panel);
        activity.setContentView(root);
        // The navigation bar height given here shows up as the panel's bottom padding once it
        // opens.
        EmotionKeyboard keyboard = EmotionKeyboard.with(activity).setEmotionView(panel).bindToContent(content)
                .bindToEditText(input).bindToEmotionButton(button).setNavigationBarHeight(12).build();
        assertFalse(panel.isShown());
        // With the panel hidden, the back press is not consumed.
        assertFalse(keyboard.interceptBackPress());

        // Each tap on the emotion button flips the panel between shown and hidden.
        button.performClick();
        assertTrue(panel.isShown());
        assertEquals(12, panel.getPaddingBottom());
        button.performClick();
        assertFalse(panel.isShown());

        button.performClick();
        // With the panel reopened, the back press is consumed and closes it.
        assertTrue(keyboard.interceptBackPress());
        assertFalse(panel.isShown());
    }
}
