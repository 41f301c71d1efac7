/*
 * Tests the app's secondary screens, grouped by screen. They cover the preset-message list and its
 * add and edit dialogs, the settings preferences, the force-ring contact chooser, the product
 * tour, the image viewer, the emoji picker and the crash-report path. Each group has small
 * builders that seed Dbhelper, Config or the fake providers before building the activity, and
 * helpers that read rows back through the list adapter. Row texts come from TabsTest.texts, and
 * contact setup goes through TabsTest.useApp. Assertions check both what the screen shows and what
 * was written to the database or preferences.
 */
package com.mivavan.enhancedcalls.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.mirivex.R;
import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.Emojicon;
import com.mivavan.enhancedcalls.model.MessageInfo;
import com.mivavan.enhancedcalls.support.AppTestCase;
import com.mivavan.enhancedcalls.ui.activity.ChooseContactForceRingActivity;
import com.mivavan.enhancedcalls.ui.activity.ImageViewerActivity;
import com.mivavan.enhancedcalls.ui.activity.MainActivity;
import com.mivavan.enhancedcalls.ui.activity.MessageActivity;
import com.mivavan.enhancedcalls.ui.activity.PickEmojiActivity;
import com.mivavan.enhancedcalls.ui.activity.RegisterActivity;
import com.mivavan.enhancedcalls.ui.activity.SettingActivity;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.exception.ExceptionActivity;
import com.mivavan.exception.ExceptionHandler;
import com.mivavan.view.LanguagePreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ScreensTest extends AppTestCase {

    // ---- preset messages ----

    MessageActivity messages(String... texts) {
        // Times start at 2000 and grow by 1000 per message, so later arguments are newer; every
        // MessageInfo gets 0 as its first argument.
        long time = 1000;
        for (String text : texts) {
            Dbhelper.getInstance(app).insertNewMessage(new MessageInfo(0, text, time += 1000));
        }
        // Built after the inserts, so the activity's first load already sees them.
        return Robolectric.buildActivity(MessageActivity.class).setup().get();
    }

    static List<String> shown(MessageActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.message_list);
        // The text of each row's R.id.main view, in adapter order.
        return TabsTest.texts(list, R.id.main);
    }

    @Test
    public void presetMessagesAreListedNewestFirstAndSorted() {
        MessageActivity activity = messages("banana", "Apple", "cherry");
        // Default order is newest first; sort_by_msg orders by text without regard to case, which
        // puts Apple before banana; sort_by_date restores newest first.
        assertEquals(Arrays.asList("cherry", "Apple", "banana"), shown(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_by_msg);
        assertEquals(Arrays.asList("Apple", "banana", "cherry"), shown(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_by_date);
        assertEquals(Arrays.asList("cherry", "Apple", "banana"), shown(activity));
    }

    @Test
    public void anEmptyListShowsTheEmptyView() {
        MessageActivity activity = messages();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_tv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message_list).getVisibility());
    }

    @Test
    public void aMessageIsAddedWithAnEmojiAndCutAtFiftyCharacters() {
        MessageActivity activity = messages();
        // The add action shows a DialogFragment; settle() lets the fragment transaction run, so
        // the dialog exists when it is looked up.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText msg = (EditText) dialog.findViewById(R.id.msg);
        // 51 characters are typed; the field keeps 50 and the counter reads 50/50.
        msg.setText("12345678901234567890123456789012345678901234567890+");
        assertEquals(50, msg.length());
        assertEquals("50/50", ((TextView) dialog.findViewById(R.id.txt_CountCharacter_UpdateMessage)).getText().toString());
        msg.setText("See you");
        // The cursor is placed at the end, where the expected text has the emoji.
        msg.setSelection(msg.length());
        // The dialog fragment was added with an empty tag.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        // Delivers a picker result directly, with request code 101 and the extra key that
        // PickEmojiActivity returns, as if an emoji had been chosen.
        fragment.onActivityResult(101, Activity.RESULT_OK,
                new Intent().putExtra("_EXTRA_EMOJICON_SELECTED", Emojicon.fromCodePoint(0x1f604)));
        dialog.findViewById(R.id.btn_ok).performClick();

        // The code point lies beyond the Basic Multilingual Plane, so toChars gives a surrogate
        // pair and the stored message ends with two chars.
        String expected = "See you" + new String(Character.toChars(0x1f604));
        assertEquals(Arrays.asList(expected), shown(activity));
        assertEquals(expected, Dbhelper.getInstance(app).getAllMessage().get(0).getMessage());
    }

    void rowMenu(MessageActivity activity, int row, int item) {
        ListView list = (ListView) activity.findViewById(R.id.message_list);
        // Builds a fresh row view for the position and clicks its more button to show a popup
        // menu; the tests use item 0 to edit and item 1 to delete.
        View view = list.getAdapter().getView(row, null, list);
        view.findViewById(R.id.btn_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
        settle();
    }

    @Test
    public void aRowIsEditedOrDeletedFromItsMoreButton() {
        MessageActivity activity = messages("first", "second");
        // Row 0 is the newest message, second.
        rowMenu(activity, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText msg = (EditText) dialog.findViewById(R.id.msg);
        assertEquals("second", msg.getText().toString());
        msg.setText("changed");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(Arrays.asList("changed", "first"), shown(activity));

        // After the edit the old first row is row 1; deleting it leaves only the edited message.
        rowMenu(activity, 1, 1);
        assertEquals(Arrays.asList("changed"), shown(activity));
        List<MessageInfo> stored = Dbhelper.getInstance(app).getAllMessage();
        assertEquals(1, stored.size());
        assertEquals("changed", stored.get(0).getMessage());
    }

    @Test
    public void messagesAddedInThisVisitAreEditedAndDeletedInTheDatabase() {
        MessageActivity activity = messages("other");
        for (String text : new String[]{"call me back", "bye"}) {
            shadowOf(activity).clickMenuItem(R.id.action_add);
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.msg)).setText(text);
            dialog.findViewById(R.id.btn_ok).performClick();
        }
        rowMenu(activity, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.msg)).setText("Call me back, please");
        dialog.findViewById(R.id.btn_ok).performClick();
        rowMenu(activity, 2, 1);

        // Read from a newly built MessageActivity, so the list reflects the database rather than
        // the first activity's in-memory rows.
        assertEquals(Arrays.asList("Call me back, please", "other"),
                shown(Robolectric.buildActivity(MessageActivity.class).setup().get()));
    }

    // ---- settings ----

    SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    Preference pref(SettingActivity activity, int key) {
        return activity.findPreference(app.getString(key));
    }

    @Test
    public void settingsShowTheRegisteredNumbersAndDropAnAbsentSecondLine() {
        // The second number is empty, so the second-line preference is removed from the screen.
        Config.saveRegisterInfo(app, "33611111111", "", 1L);
        SettingActivity activity = settings();
        // Summaries show the stored number with a leading plus sign.
        assertEquals("+33611111111", pref(activity, R.string.pref_register_number_sim1).getSummary().toString());
        assertNull(pref(activity, R.string.pref_register_number_sim2));

        // Once a second line is saved, opening settings again shows its preference.
        Config.saveNumberLine2(app, "33622222222");
        activity = settings();
        assertEquals("+33622222222", pref(activity, R.string.pref_register_number_sim2).getSummary().toString());
    }

    @Test
    public void switchesAreStoredWhereConfigReadsThemAndOpenTheirScreens() {
        SettingActivity activity = settings();
        Preference messages = pref(activity, R.string.pref_preset_message);
        // Calls the click listener directly; it opens MessageActivity.
        messages.getOnPreferenceClickListener().onPreferenceClick(messages);
        assertEquals(MessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        CheckBoxPreference forceRing = (CheckBoxPreference) pref(activity, R.string.pref_force_ring);
        // While the box is unchecked, the listener starts nothing.
        forceRing.getOnPreferenceClickListener().onPreferenceClick(forceRing);
        assertNull("force ring off opens no chooser", shadowOf(app).getNextStartedActivity());
        // performClick turns the box on, stores the value where Config reads it, and the listener
        // then opens the chooser.
        forceRing.performClick(activity.getPreferenceScreen());
        assertTrue(Config.getForceRing(app));
        assertEquals(ChooseContactForceRingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        pref(activity, R.string.pref_show_msg_enhancall).performClick(activity.getPreferenceScreen());
        assertTrue(Config.getIsShowMessageEnhancall(app));
    }

    @Test
    public void theFirstNumberReRegistersAndSuccessRestartsTheTabs() {
        SettingActivity activity = settings();
        Preference number = pref(activity, R.string.pref_register_number_sim1);
        // Opens RegisterActivity in FROM_SETTING mode; an OK result then restarts MainActivity
        // with FLAG_ACTIVITY_CLEAR_TOP.
        number.getOnPreferenceClickListener().onPreferenceClick(number);
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.FROM_SETTING, register.getIntExtra(RegisterActivity.EXTRA_FROM_ACTIVITY, 0));
        shadowOf(activity).receiveResult(register, Activity.RESULT_OK, null);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aChosenLanguageIsStoredAndTheRestartedTabsUseIt() {
        SettingActivity activity = settings();
        LanguagePreference language = (LanguagePreference) activity.findPreference("language");
        assertTrue(Arrays.asList(language.getEntryValues()).contains("fr"));
        System.gc();
        language.setValue("fr");
        // The restart is started through the application context, so its intent is read from the
        // application's shadow.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Registered state is needed so that MainActivity shows its tabs instead of sending the
        // user to registration.
        Config.toggleRegisteredState(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("fr", main.getResources().getConfiguration().locale.getLanguage());
        // A French page title shows that the restarted activity's resources use the stored
        // language.
        assertEquals("Journal", ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
    }

    // ---- force-ring contacts ----

    ChooseContactForceRingActivity chooser() {
        // Two contacts whose international forms, 33622222222 and 33644444441, are passed to
        // TabsTest.useApp; Bob's number is stored as already chosen for force ring.
        addContact("Bob", "06 22 22 22 22");
        addContact("Alice", "06 44 44 44 41");
        TabsTest.useApp(app, "33622222222");
        TabsTest.useApp(app, "33644444441");
        Dbhelper.getInstance(app).insertContactForceRing("33622222222");
        ChooseContactForceRingActivity activity = Robolectric.buildActivity(ChooseContactForceRingActivity.class).setup().get();
        // The list gets its adapter only after the contacts load, so the test waits for it.
        waitFor(() -> ((ListView) activity.findViewById(R.id.lv_List_Contact_OptionForceRing)).getAdapter() != null);
        return activity;
    }

    static CheckBox check(ChooseContactForceRingActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.lv_List_Contact_OptionForceRing);
        // Each call builds a new row view, so the checked state read here comes from the adapter's
        // data, not from a view kept on screen.
        return (CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.cb_Contact_Selected);
    }

    @Test
    public void forceRingChoicesAreStoredOnOk() {
        ChooseContactForceRingActivity activity = chooser();
        ListView list = (ListView) activity.findViewById(R.id.lv_List_Contact_OptionForceRing);
        // Rows are sorted by name: Alice is row 0 and Bob, already chosen, is row 1.
        assertEquals(Arrays.asList("Alice", "Bob"), TabsTest.texts(list, R.id.main_item_list_contact_option_forcering));
        assertFalse(check(activity, 0).isChecked());
        assertTrue(check(activity, 1).isChecked());
        // Toggles both rows, Alice on and Bob off, so OK stores only Alice's number.
        check(activity, 0).performClick();
        check(activity, 1).performClick();
        activity.findViewById(R.id.btn_Ok_OptionForceRing).performClick();

        HashMap<String, Boolean> stored = Dbhelper.getInstance(app).getHashContactForceRing();
        assertEquals(1, stored.size());
        assertTrue(stored.containsKey("33644444441"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelLeavesTheForceRingListAndSearchNarrowsIt() {
        ChooseContactForceRingActivity activity = chooser();
        ((SearchView) activity.findViewById(R.id.search_OptionContactForceRing)).setQuery("ali", false);
        ListView list = (ListView) activity.findViewById(R.id.lv_List_Contact_OptionForceRing);
        assertEquals(Arrays.asList("Alice"), TabsTest.texts(list, R.id.main_item_list_contact_option_forcering));
        check(activity, 0).performClick();
        // Cancel discards the toggle, so Bob's stored choice stays as it was.
        activity.findViewById(R.id.btn_Cancel_OptionForceRing).performClick();
        assertEquals(Arrays.asList("33622222222"),
                Arrays.asList(Dbhelper.getInstance(app).getHashContactForceRing().keySet().toArray()));
        assertTrue(activity.isFinishing());
    }

    // ---- tour, image viewer, emoji picker ----

    @Test
    public void theTourHasFivePages() {
        Activity tour = Robolectric.buildActivity(com.mivavan.enhancedcalls.ui.activity.ProductTourActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) tour.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertNotNull(tour.findViewById(R.id.indicator));
    }

    @Test
    public void theImageViewerShowsACachedPhoto() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8 by 8 bitmap encoded as PNG and cached under the key the viewer receives in its
        // intent extra.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        cache().putInputStream("shown", new ByteArrayInputStream(png.toByteArray()));
        Intent intent = new Intent(app, ImageViewerActivity.class).putExtra(ImageViewerActivity.EXTRA_KEY_PHOTO_VIEWER, "shown");
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertNotNull(((android.widget.ImageView) viewer.findViewById(R.id.imgViewer)).getDrawable());
    }

    @Test
    public void theEmojiPickerReturnsTheTappedEmoji() {
        PickEmojiActivity picker = Robolectric.buildActivity(PickEmojiActivity.class).setup().get();
        ((GridView) picker.findViewById(R.id.Emoji_GridView)).performItemClick(null, 4, 4);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Emojicon picked = (Emojicon) shadowOf(picker).getResultIntent().getSerializableExtra("_EXTRA_EMOJICON_SELECTED");
        assertEquals("\u263A", picked.getEmoji());
        assertTrue(picker.isFinishing());
    }

    // ---- crash report ----

    @Test
    public void anUncaughtExceptionOpensTheCrashReport() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Expects the app's ExceptionHandler to be installed as the default handler, then calls it
        // with an exception made up here.
        assertTrue(handler instanceof ExceptionHandler);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), crash.getComponent().getClassName());
        // Handling starts ExceptionActivity and kills the process, which Robolectric's
        // ShadowProcess records instead of exiting.
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));

        ExceptionActivity report = Robolectric.buildActivity(ExceptionActivity.class, crash).setup().get();
        // Report sends an ACTION_SEND intent to the feedback address, with a subject that names
        // the exception class and a body that includes its message, then finishes.
        report.findViewById(R.id.btn_report).performClick();
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.feedback_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[Enhanced Calls 1.3] Report - IllegalStateException", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        assertTrue(report.isFinishing());

        // The guide button opens the user-guide URL from resources.
        report.findViewById(R.id.btn_guide).performClick();
        assertEquals(app.getString(R.string.user_guide_url), shadowOf(app).getNextStartedActivity().getDataString());
    }
}
