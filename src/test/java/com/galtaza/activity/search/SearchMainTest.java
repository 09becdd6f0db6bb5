/*
 * Robolectric tests for the search tab against a freshly seeded backend. Each test logs in as Sam
 * through search() and reads the tab's result list. Conditions are changed through the settings
 * screen and its picker, a second page loads when the list is pulled at its end, and the hello and
 * message buttons work from a row.
 */
package com.galtaza.activity.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaza.R;
import com.galtaza.activity.center.CertificationFaster;
import com.galtaza.activity.commen.ScrollPicker;
import com.galtaza.host.Member;
import com.galtaza.host.Start;
import com.galtaza.server.Accounts;
import com.galtaza.server.BackendServer;
import com.galtaza.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Searching members by conditions, paging through the results and saying hello from a row. */
@RunWith(RobolectricTestRunner.class)
public class SearchMainTest {
    private BackendServer server;
    /**
     * Amy's id, used to check the like count on the server and the chatUid in the intent.
     */
    private String amy;
    /**
     * Set by search() and replaced after Member.restart.
     */
    private ActivityController<? extends Activity> mainBox;

    @Before
    public void members() throws Exception {
        server = Start.backend();
        // Sam is the account that logs in; with the default conditions only Amy and Ivy are
        // expected, so Tom and Old are not shown.
        Accounts.member(server, "13800000001", "1", "Sam", "1990-5-20", 1);
        amy = Accounts.member(server, "13800000002", "0", "Amy", "1988-1-1", 1);
        Accounts.member(server, "13800000003", "0", "Ivy", "1994-1-1", 1);
        Accounts.member(server, "13800000004", "1", "Tom", "1990-1-1", 1);
        Accounts.member(server, "13800000005", "0", "Old", "1950-1-1", 1);
    }

    @After
    public void stop() {
        server.stop();
    }

    private SearchMain search() throws Exception {
        mainBox = Member.logIn("13800000001", "secret1");
        // Logs in on every call, so each test calls it only once.
        return (SearchMain) Member.tab(mainBox.get(), R.id.main_box_tab_search, "search");
    }

    /** The nicknames of the rows the list shows. */
    private static String rows(SearchMain page) {
        // Nicknames joined by spaces and trimmed, in list order; an empty list gives "".
        String nicks = "";
        for (SearchListDataCell row : page.searchResults) {
            nicks += row.nick + " ";
        }
        return nicks.trim();
    }

    @Test
    public void conditionsNarrowTheResultsAndAreKeptForTheUser() throws Exception {
        SearchMain page = search();
        assertEquals("SearchMainGuide", Member.closeGuides());
        assertEquals("Amy Ivy", rows(page));

        mainBox.get().findViewById(R.id.main_box_btn_right).performClick();
        ActivityController<? extends Activity> setting = Start.follow(mainBox, SearchSetting.class);
        setting.get().findViewById(R.id.search_setting_age).performClick();
        ActivityController<? extends Activity> picker = Start.follow(setting, ScrollPicker.class);
        ((WheelView) picker.get().findViewById(R.id.startNumber)).setCurrentItem(35 - 17);
        picker.get().findViewById(R.id.btn_dialog_ok).performClick();
        Member.back(picker, setting, setting.get());
        assertEquals("35 - 39" + setting.get().getString(R.string.str_age),
            ((TextView) setting.get().findViewById(R.id.search_setting_age_value)).getText().toString());
        setting.get().findViewById(R.id.header_right_btn).performClick();
        // After the settings are saved the list reloads, and of the two, only Amy fits the new
        // range.
        Member.back(setting, mainBox, page);
        assertEquals("Amy", rows(page));

        mainBox = Member.restart();
        // The conditions outlive a restart: the new tab still shows only Amy.
        assertEquals("Amy", rows((SearchMain) Member.tab(mainBox.get(), R.id.main_box_tab_search, "search")));
    }

    @Test
    public void aSecondPageLoadsOnPullUp() throws Exception {
        // Adds 20 more matching members (M10 to M29), which with Amy and Ivy makes 22 matches.
        for (int i = 10; i < 30; i++) {
            Accounts.member(server, "139000000" + i, "0", "M" + i, "1990-1-1", 1);
        }
        SearchMain page = search();
        // The first page holds 20 of the 22 matches.
        assertEquals(20, page.searchResults.size());
        ListView list = page.listView;
        // The list must sit at its last row before the pull-up drag can load more.
        list.setSelection(list.getCount() - 1);
        Member.idle(300);
        Member.drag(page.findViewById(R.id.search_list_listview), 400, 200);
        Member.idle(2000);
        // The second page brings the remaining 2.
        assertEquals(22, page.searchResults.size());
    }

    @Test
    public void helloReachesTheOtherUserAndMessagingAsksForCertification() throws Exception {
        SearchMain page = search();
        ListView list = page.listView;
        // Builds the row view for position 1 fresh from the adapter; the counts checked next show
        // that it is Amy's row.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.button_search_zan).performClick();
        Member.idle(1500);
        assertEquals(1, Accounts.newCounts(server, amy).get("like").getAsInt());
        // A row rebuilt from the adapter shows its hello button disabled once the hello has been
        // sent.
        assertFalse(list.getAdapter().getView(1, null, list).findViewById(R.id.button_search_zan).isEnabled());

        row.findViewById(R.id.button_search_msg).performClick();
        // For this account, messaging from a row opens certification with Amy's id as chatUid.
        assertEquals(amy, Start.follow(mainBox, CertificationFaster.class).get().getIntent().getStringExtra("chatUid"));
    }
}
