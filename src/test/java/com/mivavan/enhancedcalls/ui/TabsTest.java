/*
 * Drives the app's main tabbed screen and its call editor through Robolectric, and checks what
 * each tab shows and what it starts. Each test first seeds contacts, phone call-log rows and the
 * app's own database. It then calls openTabs to mark the user registered and build MainActivity,
 * gets a tab's view by pager position with tab, and acts on it with clicks and typed keys. Results
 * are read back from views, from the latest dialog or popup, and from the intents, broadcasts and
 * services recorded on the application. The tests take positions 0 to 3 as the dial pad, call log,
 * contacts and enhanced-call editor, and call settle after each step whose effect they read
 * afterwards.
 */
package com.mivavan.enhancedcalls.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mirivex.R;
import com.mivavan.enhancedcalls.Config;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.CallLogEntry;
import com.mivavan.enhancedcalls.model.ContactInfo;
import com.mivavan.enhancedcalls.model.SectionItem;
import com.mivavan.enhancedcalls.model.SuggestionCallInfo;
import com.mivavan.enhancedcalls.support.AppTestCase;
import com.mivavan.enhancedcalls.support.FakePhoneProvider;
import com.mivavan.enhancedcalls.ui.activity.CallEditorActivity;
import com.mivavan.enhancedcalls.ui.activity.DialFragment;
import com.mivavan.enhancedcalls.ui.activity.MainActivity;
import com.mivavan.enhancedcalls.ui.activity.SettingActivity;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.ContactUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TabsTest extends AppTestCase {
    /**
     * Bob's number in the form stored in the app's database. The tests expect the contact saved as
     * 06 22 22 22 22 to match it, so useApp(app, BOB) is what makes Bob a friend who uses the app.
     */
    static final String BOB = "33622222222";
    /**
     * Set by openTabs and read by tab, so openTabs must run before any tab lookup.
     */
    MainActivity main;

    MainActivity openTabs() {
        // Registration is saved and switched on before the activity is built, so MainActivity is
        // created already registered.
        Config.saveRegisterInfo(app, "33611111111", "", 1L);
        Config.toggleRegisteredState(app, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    View tab(int position) {
        // Finds the page fragment by the tag a FragmentPagerAdapter gives each page:
        // "android:switcher:" plus the pager id, a colon and the position. Position 2, for
        // example, gives the contacts tab. A page that was never created returns null here, and
        // getView then throws.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return f.getView();
    }

    static void useApp(android.content.Context c, String number) {
        // Marks the number as a user of the app by writing it to the contact-info table with
        // CONST.APP_USE_EC. The tabs then treat the matching contact as an enhanced-call friend.
        Dbhelper.getInstance(c).addDataToTableContactInfo(number, CONST.APP_USE_EC);
    }

    static List<String> texts(ListView list, int textId) {
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Builds every row through the adapter with no view to reuse, so rows that are off screen
        // are read too. The result follows the adapter's order.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            shown.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return shown;
    }

    Intent nextStarted() {
        // Takes one recorded activity start off the application's list, or returns null once none
        // is left, so repeated calls never return the same intent twice.
        return shadowOf(app).getNextStartedActivity();
    }

    void type(View pad, String keys) {
        for (char k : keys.toCharArray()) {
            // '*' and '#' map to fixed key ids, and any other character maps to the id named digit
            // plus that character, looked up by name at run time. For example, "06" clicks digit0
            // and then digit6. A character with no such id gives 0, findViewById finds nothing,
            // and the click throws.
            int id = k == '*' ? R.id.star : k == '#' ? R.id.hash
                    : app.getResources().getIdentifier("digit" + k, "id", app.getPackageName());
            pad.findViewById(id).performClick();
        }
    }

    // ---- dial pad ----

    @Test
    public void dialPadKeysDeleteAndLongPressClear() {
        // openTabs is called only for its side effect; the expression is 0 either way, so this is
        // the dial pad at position 0.
        View pad = tab(openTabs() == null ? 0 : 0);
        TextView text = (TextView) pad.findViewById(R.id.text);
        // Each character clicks its own key, so the text grows one key at a time: 0, 06, 06*,
        // 06*#.
        type(pad, "06*#");
        assertEquals("06*#", text.getText().toString());
        // A plain click on the delete key removes only the last character, while a long click on
        // the same key empties the field.
        pad.findViewById(R.id.del).performClick();
        assertEquals("06*", text.getText().toString());
        pad.findViewById(R.id.del).performLongClick();
        assertEquals("", text.getText().toString());
    }

    @Test
    public void typedDigitsSuggestContactsAndNamelessCallLogNumbers() {
        // Bob's number contains no 4444, and both of Alice's numbers do, so the 4444 search has
        // exactly one contact to show.
        addContact("Bob", "06 22 22 22 22");
        addContact("Alice", "06 44 44 44 41");
        addContact("Alice", "01 44 44 44 42");
        // A missed call with no name, which the pad is expected to offer by its bare number when
        // no contact matches.
        addCall(null, "0655555555", CallLog.Calls.MISSED_TYPE, 1000L, 0);
        View pad = tab(openTabs() == null ? 0 : 0);
        ListView suggestions = (ListView) pad.findViewById(R.id.suggestion_list);

        type(pad, "4444");
        assertEquals(Arrays.asList("Alice"), texts(suggestions, R.id.main));
        // Both of Alice's numbers go into one row, each as a typed line ending in a newline,
        // rather than one row per number.
        assertEquals("Mobile (06 44 44 44 41)\nMobile (01 44 44 44 42)\n",
                ((TextView) suggestions.getAdapter().getView(0, null, suggestions).findViewById(R.id.secondary)).getText().toString());
        // The long click clears the pad so that the next search starts from an empty input.
        pad.findViewById(R.id.del).performLongClick();
        type(pad, "555");
        assertEquals(Arrays.asList("0655555555"), texts(suggestions, R.id.main));

        pad.findViewById(R.id.del).performLongClick();
        // With the contact list emptied, a result for 4444 can only come from the answer kept for
        // the earlier identical input.
        ContactUtils.listContacts.clear();
        type(pad, "4444");
        assertEquals("a repeated input is answered from the cache", Arrays.asList("Alice"), texts(suggestions, R.id.main));
        // Appending 1 gives a new input, 44441, which has to be searched while the contact list is
        // empty. The assertion expects the earlier rows to stay.
        type(pad, "1");
        assertEquals("a new input without contacts keeps the list", Arrays.asList("Alice"), texts(suggestions, R.id.main));
    }

    @Test
    public void aSuggestionWithOneNumberFillsThePadAndOneWithSeveralOffersAChoiceThatCalls() {
        addContact("Bob", "06 22 22 22 22");
        addContact("Alice", "06 44 44 44 41");
        addContact("Alice", "01 44 44 44 42");
        View pad = tab(openTabs() == null ? 0 : 0);
        ListView suggestions = (ListView) pad.findViewById(R.id.suggestion_list);
        // Only Bob's number contains 22, so row 0 is Bob with a single number, and the click
        // copies that number into the pad with its spaces kept.
        type(pad, "22");
        suggestions.performItemClick(null, 0, 0);
        assertEquals("06 22 22 22 22", ((TextView) pad.findViewById(R.id.text)).getText().toString());

        pad.findViewById(R.id.del).performLongClick();
        type(pad, "44");
        // Row 0 is now Alice with two numbers, so the click opens a chooser dialog listing both
        // instead of filling the pad.
        suggestions.performItemClick(null, 0, 0);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView numbers = (ListView) chooser.findViewById(R.id.listview);
        assertEquals(2, numbers.getAdapter().getCount());
        // Choosing row 1 places the call at once with ACTION_CALL to the second number, with the
        // spaces kept in the tel URI.
        numbers.performItemClick(null, 1, 1);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:01 44 44 44 42"), call.getData());
    }

    @Test
    public void callWithAnEmptyPadFillsInTheFirstOriginalSuggestion() {
        openTabs();
        // Seeds the activity-wide suggestion list that a pad falls back on. The new DialFragment
        // added below starts with an empty input.
        main.setOrginalSuggestionList(new ArrayList<>(Arrays.asList(new SuggestionCallInfo("0655555555", null))));
        DialFragment pad = new DialFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pad).commit();
        settle();
        // The first Call press on the empty pad only copies the first suggestion into the text;
        // the second press dials it.
        pad.getView().findViewById(R.id.call).performClick();
        assertEquals("0655555555", ((TextView) pad.getView().findViewById(R.id.text)).getText().toString());
        pad.getView().findViewById(R.id.call).performClick();
        assertEquals(Uri.parse("tel:0655555555"), nextStarted().getData());
    }

    @Test
    public void aNumberThatUsesTheAppOpensTheEditorAndAnyOtherIsCalledAtOnce() {
        addContact("Bob", "06 22 22 22 22");
        useApp(app, BOB);
        View pad = tab(openTabs() == null ? 0 : 0);
        // Clears any activity start left over from setup, so the next read returns the one caused
        // by the Call press.
        nextStarted();
        type(pad, "0622222222");
        pad.findViewById(R.id.call).performClick();
        // Bob uses the app, so dialing his number opens CallEditorActivity with the typed digits
        // in EXTRA3 instead of calling.
        Intent editor = nextStarted();
        assertEquals(CallEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("0622222222", editor.getStringExtra(CallEditorActivity.EXTRA3));

        pad.findViewById(R.id.del).performLongClick();
        // A number with no contact and no app use is called directly with ACTION_CALL.
        type(pad, "0633333333");
        pad.findViewById(R.id.call).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0633333333"), call.getData());
    }

    @Test
    public void theMoreMenuOpensSettingsTheInviteAndAbout() {
        View pad = tab(openTabs() == null ? 0 : 0);
        // Opens the more menu afresh for each of its first three items and fires that item through
        // the menu's click listener, as a tap on the item would.
        for (int item = 0; item < 3; item++) {
            pad.findViewById(R.id.btn_more).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
        }
        // Two activity starts are expected: a plain-text share whose text contains the package
        // name, and SettingActivity.
        Intent invite = nextStarted();
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
        // The remaining item shows an about dialog whose message names the app and its version.
        // Its neutral button then opens the user-guide URL.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains("Enhanced Calls"));
        assertTrue(shadowOf(about).getMessage().toString().contains("1.3"));
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(Uri.parse(app.getString(R.string.user_guide_url)), nextStarted().getData());
    }

    // ---- call log ----

    static long day(int daysAgo, int hour) {
        // Returns the local-time instant daysAgo days before now at the given hour, with minutes
        // and smaller fields set to zero. For example, day(1, 12) is noon yesterday. day(0, 0) +
        // 60000 is one minute past midnight today, so a call stamped then falls within today
        // whenever the test runs.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void theCallLogIsGroupedByDayAndShowsTheStoredCallInfo() {
        addContact("Bob", "06 22 22 22 22");
        useApp(app, BOB);
        // Bob's call lasts 65 seconds. The stored CallInfo below uses the same number and the same
        // instant, and his row is expected to show that info's message and priority.
        addCall("Bob", "0622222222", CallLog.Calls.OUTGOING_TYPE, day(0, 0) + 60000, 65);
        addCall("Carol", "0633333333", CallLog.Calls.MISSED_TYPE, day(1, 12), 0);
        addCall(null, "0644444444", CallLog.Calls.INCOMING_TYPE, day(3, 12), 5);
        CallInfo info = new CallInfo(0, BOB, CallInfo.HIGH, "About dinner", day(0, 0) + 60000, CONST.MOOD_LOL, 2, "", -1, -1, "");
        Dbhelper.getInstance(app).insertNewLog(info);
        openTabs();
        ListView list = (ListView) tab(1).findViewById(R.id.listview);

        // Each adapter item is either a SectionItem header or a CallLogEntry, so this list mixes
        // day headers with numbers. Expected: Today, Bob, Yesterday, Carol, then the formatted
        // date three days back and that call's number.
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            headers.add(item instanceof SectionItem ? ((SectionItem) item).getmHeader() : ((CallLogEntry) item).mNumber);
        }
        assertEquals(Arrays.asList("Today", "0622222222", "Yesterday", "0633333333",
                java.text.DateFormat.getDateInstance().format(day(3, 0)), "0644444444"), headers);

        // Position 1 is Bob's row, just after the Today header. It shows the stored message, the
        // high-priority color and the enhanced-call button. Carol at position 3 has no message
        // line and shows the plain call button.
        View bob = list.getAdapter().getView(1, null, list);
        assertEquals("Message: About dinner", ((TextView) bob.findViewById(R.id.secondary_item_calllog)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.bg_priority_high),
                ((ColorDrawable) bob.findViewById(R.id.img_priority_item_calllog).getBackground()).getColor());
        assertEquals(R.drawable.btn_enhanced_call_selector, shadowOf(bob.findViewById(R.id.btn_recall).getBackground()).getCreatedFromResId());
        View carol = list.getAdapter().getView(3, null, list);
        assertEquals(View.GONE, carol.findViewById(R.id.secondary_item_calllog).getVisibility());
        assertEquals(R.drawable.btn_call_selector, shadowOf(carol.findViewById(R.id.btn_recall).getBackground()).getCreatedFromResId());

        // The new call falls under the existing Today header, so the reloaded list grows from 6
        // items to 7 without a new header.
        addCall("Eve", "0655555555", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 1);
        settle();
        ListView reloaded = (ListView) tab(1).findViewById(R.id.listview);
        assertEquals(7, reloaded.getAdapter().getCount());
    }

    @Test
    public void aCallLogRowOpensItsDetailsWhoseInformationRefillsTheEditor() {
        addContact("Bob", "06 22 22 22 22");
        useApp(app, BOB);
        addCall("Bob", "0622222222", CallLog.Calls.OUTGOING_TYPE, day(0, 0) + 60000, 65);
        Dbhelper.getInstance(app).insertNewLog(new CallInfo(0, BOB, CallInfo.HIGH, "About dinner",
                day(0, 0) + 60000, CONST.MOOD_LOL, 2, "", -1, -1, ""));
        openTabs();
        ListView list = (ListView) tab(1).findViewById(R.id.listview);
        // Item 1 is Bob's row. Clicking it opens the detail dialog, filled from the call log and
        // the stored CallInfo.
        list.performItemClick(null, 1, 1);
        settle();

        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) detail.findViewById(R.id.txt_main_detail_call)).getText().toString());
        assertEquals("0622222222", ((TextView) detail.findViewById(R.id.txt_secondary_detail_call)).getText().toString());
        assertEquals("About dinner", ((TextView) detail.findViewById(R.id.msg_ShowDetail)).getText().toString());
        // 65 seconds is shown as 1 minute 5 seconds, with a trailing space kept in the text.
        assertEquals("1 minute 5 seconds ", ((TextView) detail.findViewById(R.id.txt_durationCall_showmsg)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imgMood_ShowDetailMsg).getVisibility());

        // A long press on the detail's information area asks for confirmation. Accepting sends a
        // broadcast limited to the app's package, and the editor tab then holds the row's message
        // with high priority selected.
        detail.findViewById(R.id.linearDialogInformation).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
        View editor = tab(3);
        assertEquals("About dinner", ((EditText) editor.findViewById(R.id.msg)).getText().toString());
        assertTrue(editor.findViewById(R.id.btn_high).isSelected());
        assertFalse(editor.findViewById(R.id.btn_medium).isSelected());
    }

    @Test
    public void aRowWithoutStoredInformationShowsNotRecordedAndNoPriority() {
        // An entry with an empty number and no name, which both the list row and the detail label
        // Unknown.
        addCall(null, "", CallLog.Calls.MISSED_TYPE, day(0, 0) + 60000, 0);
        openTabs();
        ListView list = (ListView) tab(1).findViewById(R.id.listview);
        assertEquals("Unknown", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.main_item_calllog)).getText().toString());
        list.performItemClick(null, 1, 1);
        settle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Unknown", ((TextView) detail.findViewById(R.id.txt_main_detail_call)).getText().toString());
        // No CallInfo is stored for this entry and the call lasted 0 seconds. The message,
        // priority and duration views are all expected to be hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.msg_ShowDetail).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.img_priority_detail_call).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.txt_durationCall_showmsg).getVisibility());
    }

    @Test
    public void anEnhancedCallPlacedFromTheTabsShowsOnTheRowThePhoneLogsLater() {
        addContact("Bob", "06 22 22 22 22");
        useApp(app, BOB);
        openTabs();
        View editor = tab(3);
        ((ListView) editor.findViewById(R.id.listContact_rcdial_fragment)).performItemClick(null, 0, 0);
        // Bob is row 0 of the friend list because he is the only contact who uses the app.
        // Choosing him, high priority and a message prepares the call.
        editor.findViewById(R.id.btn_high).performClick();
        ((EditText) editor.findViewById(R.id.msg)).setText("About dinner");
        editor.findViewById(R.id.btn_call).performClick();
        // The call is expected to reach the server as a PUT to /phonecalls; waitFor blocks until
        // such a request has been recorded.
        waitFor(() -> !requests("PUT /phonecalls").isEmpty());

        // The newest stored log gives the send time, and the phone's own entry is added 70 ms
        // later. The list row is expected to pair the two and show the message.
        long placed = Dbhelper.getInstance(app).getAllLog().get(0).getTimeStamp();
        addCall("Bob", "0622222222", CallLog.Calls.OUTGOING_TYPE, placed + 70, 30);
        settle();
        ListView list = (ListView) tab(1).findViewById(R.id.listview);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Message: About dinner", ((TextView) row.findViewById(R.id.secondary_item_calllog)).getText().toString());
        list.performItemClick(null, 1, 1);
        settle();
        assertEquals("About dinner", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg_ShowDetail)).getText().toString());
        // Once the entry is paired, the latest call-log info kept in Config is expected to hold no
        // destination number.
        assertNull(Config.getLastestCalllogInfo(app).getToNumber());
    }

    // ---- contacts ----

    @Test
    public void contactsAreSortedByAccentFreeNameWithSectionsAndSearch() {
        // Six adds give five rows. The second Bob has the same name and number and shows once,
        // while Alice's two numbers give two rows.
        addContact("Zoé", "06 10 00 00 01");
        addContact("émile", "06 10 00 00 02");
        addContact("Bob", "06 22 22 22 22");
        addContact("Alice", "06 44 44 44 41");
        addContact("Alice", "01 44 44 44 42");
        addContact("Bob", "06 22 22 22 22");
        openTabs();
        View tab = tab(2);
        ListView list = (ListView) tab.findViewById(R.id.listview);
        // The order ignores accents and case, so émile sorts as Emile, between Bob and Zoé.
        assertEquals(Arrays.asList("Alice", "Alice", "Bob", "émile", "Zoé"), texts(list, R.id.main));
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        // Sections are the accent-free initials. Section 2 is E, whose first row is émile at
        // position 3, after Alice, Alice and Bob.
        assertArrayEquals(new Object[]{"A", "B", "E", "Z"}, index.getSections());
        assertEquals(3, index.getPositionForSection(2));

        ((SearchView) tab.findViewById(R.id.searchContact_ContactFragment)).setQuery("EMI", false);
        // The query EMI found émile, so search also ignores case and accents. An empty query then
        // brings back all five rows.
        assertEquals(Arrays.asList("émile"), texts(list, R.id.main));
        ((SearchView) tab.findViewById(R.id.searchContact_ContactFragment)).setQuery("", false);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void theUsesTheAppToggleIsOffUntilAFriendUsesItThenFiltersTheList() {
        addContact("Bob", "06 22 22 22 22");
        addContact("Carol", "06 33 33 33 33");
        openTabs();
        View tab = tab(2);
        ImageButton toggle = (ImageButton) tab.findViewById(R.id.imgBtn_ShowOnlyRC_ContactFragment);
        // With no friend using the app, the toggle is disabled and a header is shown instead.
        assertFalse(toggle.isEnabled());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.headerFragmentContact).getVisibility());

        useApp(app, BOB);
        // The action_update_useec broadcast makes the tab reload app use after Bob is marked.
        app.sendBroadcast(new Intent("action_update_useec"));
        settle();
        assertTrue(toggle.isEnabled());
        assertEquals(View.GONE, tab.findViewById(R.id.headerFragmentContact).getVisibility());
        // Read once before the click, with the result unused. After the filtered reload the count
        // is expected to be 0, meaning the reload leaves no provider cursor open.
        FakePhoneProvider.openCursors();
        toggle.performClick();
        settle();
        assertEquals(0, FakePhoneProvider.openCursors());
        ListView list = (ListView) tab.findViewById(R.id.listview);
        // Only Bob remains, and his row shows the enhanced-call button.
        assertEquals(Arrays.asList("Bob"), texts(list, R.id.main));
        assertEquals(R.drawable.btn_enhanced_call_selector,
                shadowOf(list.getAdapter().getView(0, null, list).findViewById(R.id.btn_recall).getBackground()).getCreatedFromResId());
    }

    // ---- enhanced-call tab ----

    @Test
    public void theEnhancedCallTabListsFriendsSearchesAndFillsTheEditor() {
        addContact("Bob", "06 22 22 22 22");
        addContact("Alice", "06 44 44 44 41");
        useApp(app, BOB);
        openTabs();
        View tab = tab(3);
        ListView list = (ListView) tab.findViewById(R.id.listContact_rcdial_fragment);
        // Only friends who use the app are listed, so Alice is missing until her number is marked.
        assertEquals(Arrays.asList("Bob"), texts(list, R.id.main));

        // Marks Alice's first number in its stored form. After the broadcast she joins the list,
        // sorted before Bob.
        useApp(app, "33644444441");
        app.sendBroadcast(new Intent("action_update_useec"));
        settle();
        assertEquals(Arrays.asList("Alice", "Bob"), texts(list, R.id.main));
        ((EditText) tab.findViewById(R.id.editSearchBox_rcdial_fragment)).setText("BO");
        // The search box filters regardless of case, so BO keeps only Bob.
        assertEquals(Arrays.asList("Bob"), texts(list, R.id.main));

        // Picking the row fills the editor's name field and its number field, which takes the
        // contact's number with spaces.
        list.performItemClick(null, 0, 0);
        assertEquals("Bob", ((TextView) tab.findViewById(R.id.txt_main)).getText().toString());
        assertEquals("06 22 22 22 22", ((TextView) tab.findViewById(R.id.txt_secondary)).getText().toString());
    }

    // ---- the call editor ----

    @Test
    public void theMessageCountsUpToFiftyCharactersAndIsCutThere() {
        openTabs();
        View editor = tab(3);
        EditText msg = (EditText) editor.findViewById(R.id.msg);
        TextView counter = (TextView) editor.findViewById(R.id.tv_CounterCharacter);
        // The counter shows length over the limit: twelve chars is 12 characters, so it reads
        // 12/50.
        msg.setText("twelve chars");
        assertEquals("12/50", counter.getText().toString());
        // A 53-character text is cut to its first 50 characters, and the counter then reads 50/50.
        msg.setText("12345678901234567890123456789012345678901234567890abc");
        assertEquals("12345678901234567890123456789012345678901234567890", msg.getText().toString());
        assertEquals("50/50", counter.getText().toString());
    }

    @Test
    public void aPresetMessageAndAMoodArePickedAndSentWithTheCall() {
        // Stores a preset message. The more button then lists it, and a click copies it into the
        // message field.
        Dbhelper.getInstance(app).insertNewMessage(new com.mivavan.enhancedcalls.model.MessageInfo(0, "On my way", 1L));
        // Opens the editor directly, with the number in EXTRA3 and the name in EXTRA4.
        Intent intent = new Intent(app, CallEditorActivity.class).putExtra(CallEditorActivity.EXTRA3, "0622222222")
                .putExtra(CallEditorActivity.EXTRA4, "Bob");
        CallEditorActivity editor = Robolectric.buildActivity(CallEditorActivity.class, intent).setup().get();
        editor.findViewById(R.id.pick_more_include_pick_priority).performClick();
        ListView messages = (ListView) editor.findViewById(R.id.listview);
        assertEquals(Arrays.asList("On my way"), texts(messages, R.id.main));
        messages.performItemClick(null, 0, 0);
        assertEquals("On my way", ((EditText) editor.findViewById(R.id.msg)).getText().toString());

        editor.findViewById(R.id.pick_mood_include_pick_priority).performClick();
        ((android.widget.GridView) editor.findViewById(R.id.gridview_mood)).performItemClick(null, 2, 2);
        // Mood grid position 2 is expected to give MOOD_LOL, and low priority replaces the
        // default.
        editor.findViewById(R.id.btn_low).performClick();
        editor.findViewById(R.id.btn_call).performClick();

        // The call is handed to a started service, with the CallInfo stored under extra_callinfo.
        // Its number is BOB, the stored form of the 0622222222 passed in, and the editor then
        // finishes.
        CallInfo sent = shadowOf(app).getNextStartedService().getParcelableExtra("extra_callinfo");
        assertEquals("On my way", sent.getMessage());
        assertEquals(CONST.MOOD_LOL, sent.getMood());
        assertEquals(CallInfo.LOW, sent.getPriority());
        assertEquals(BOB, sent.getToNumber());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void clearingTheMoodSendsNone() {
        Intent intent = new Intent(app, CallEditorActivity.class).putExtra(CallEditorActivity.EXTRA3, "0622222222");
        CallEditorActivity editor = Robolectric.buildActivity(CallEditorActivity.class, intent).setup().get();
        editor.findViewById(R.id.pick_mood_include_pick_priority).performClick();
        ((android.widget.GridView) editor.findViewById(R.id.gridview_mood)).performItemClick(null, 2, 2);
        // Reopening the mood picker and clearing it undoes the choice at position 2. The call then
        // goes out with MOOD_NONE and the default MEDIUM priority.
        editor.findViewById(R.id.pick_mood_include_pick_priority).performClick();
        editor.findViewById(R.id.btn_clear_mood_include_pick_mood).performClick();
        editor.findViewById(R.id.btn_call).performClick();
        CallInfo sent = shadowOf(app).getNextStartedService().getParcelableExtra("extra_callinfo");
        assertEquals(CONST.MOOD_NONE, sent.getMood());
        assertEquals(CallInfo.MEDIUM, sent.getPriority());
    }

    @Test
    public void fromTheContactActionCancelCloses() {
        Intent intent = new Intent(app, CallEditorActivity.class).putExtra(CallEditorActivity.EXTRA3, "0622222222");
        CallEditorActivity editor = Robolectric.buildActivity(CallEditorActivity.class, intent).setup().get();
        // Cancel in the standalone editor finishes the activity.
        editor.findViewById(R.id.btn_cancel).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void onTheEnhancedCallTabOkWithoutANumberDoesNothingAndCancelResets() {
        addContact("Bob", "06 22 22 22 22");
        useApp(app, BOB);
        openTabs();
        View editor = tab(3);
        // With no contact chosen, pressing Call stores no log.
        editor.findViewById(R.id.btn_call).performClick();
        settle();
        assertTrue(Dbhelper.getInstance(app).getAllLog().isEmpty());

        ((ListView) editor.findViewById(R.id.listContact_rcdial_fragment)).performItemClick(null, 0, 0);
        editor.findViewById(R.id.btn_high).performClick();
        ((EditText) editor.findViewById(R.id.msg)).setText("hello");
        // Cancel on the tab resets the name, message, counter and priority, back to medium, but
        // leaves the main activity running. A later Call still stores nothing because the contact
        // was cleared.
        editor.findViewById(R.id.btn_cancel).performClick();
        assertEquals("", ((TextView) editor.findViewById(R.id.txt_main)).getText().toString());
        assertEquals("", ((EditText) editor.findViewById(R.id.msg)).getText().toString());
        assertEquals("0/50", ((TextView) editor.findViewById(R.id.tv_CounterCharacter)).getText().toString());
        assertTrue(editor.findViewById(R.id.btn_medium).isSelected());
        assertFalse(editor.findViewById(R.id.btn_high).isSelected());
        assertFalse(main.isFinishing());
        editor.findViewById(R.id.btn_call).performClick();
        settle();
        assertTrue(Dbhelper.getInstance(app).getAllLog().isEmpty());
    }
}
